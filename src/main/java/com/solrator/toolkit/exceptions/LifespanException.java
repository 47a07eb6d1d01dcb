package com.solrator.toolkit.exceptions;

/**
 * A certificate is used outside its validity period.
 */
public class LifespanException extends CertificationException {

    public LifespanException(String message) {
        super(message);
    }

    public LifespanException(String message, Exception cause) {
        super(message, cause);
    }
}
