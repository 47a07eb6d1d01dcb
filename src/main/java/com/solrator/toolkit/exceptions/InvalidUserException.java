package com.solrator.toolkit.exceptions;

/**
 * The user of a PKCS#7 stream is not logged in or its password is not valid.
 */
public class InvalidUserException extends PKCS7Exception {

    public InvalidUserException() {
        super();
    }

    public InvalidUserException(String message) {
        super(message);
    }

    public InvalidUserException(String message, Exception cause) {
        super(message, cause);
    }
}
