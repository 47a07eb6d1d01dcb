package com.solrator.toolkit.exceptions;

/**
 * A stored password could not be recovered or used.
 */
public class PasswordException extends Exception {

    public PasswordException() {
        super();
    }

    public PasswordException(String message) {
        super(message);
    }
}
