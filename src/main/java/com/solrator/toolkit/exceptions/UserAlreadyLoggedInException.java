package com.solrator.toolkit.exceptions;

/**
 * The user (or token session) is already logged in.
 */
public class UserAlreadyLoggedInException extends Exception {

    public UserAlreadyLoggedInException() {
        super();
    }

    public UserAlreadyLoggedInException(String message) {
        super(message);
    }
}
