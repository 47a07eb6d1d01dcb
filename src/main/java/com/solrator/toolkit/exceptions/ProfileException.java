package com.solrator.toolkit.exceptions;

/**
 * A profile could not be read or updated.
 */
public class ProfileException extends Exception {

    public ProfileException() {
        super();
    }

    public ProfileException(String message) {
        super(message);
    }
}
