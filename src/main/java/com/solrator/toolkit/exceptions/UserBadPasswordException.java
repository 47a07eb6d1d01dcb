package com.solrator.toolkit.exceptions;

/**
 * The password given for a user is wrong or breaks the password rules.
 */
public class UserBadPasswordException extends Exception {

    public UserBadPasswordException() {
        super();
    }

    public UserBadPasswordException(String message) {
        super(message);
    }
}
