package com.solrator.toolkit.exceptions;

/**
 * An operation on a user's credentials failed for good (bad data, missing parts, PKI errors).
 */
public class UserFatalException extends Exception {

    public UserFatalException() {
        super();
    }

    public UserFatalException(String message) {
        super(message);
    }
}
