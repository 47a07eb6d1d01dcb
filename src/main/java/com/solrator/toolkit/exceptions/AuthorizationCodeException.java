package com.solrator.toolkit.exceptions;

/**
 * An authorization code is malformed or fails its check character.
 */
public class AuthorizationCodeException extends Exception {

    public AuthorizationCodeException() {
        super();
    }

    public AuthorizationCodeException(String message) {
        super(message);
    }
}
