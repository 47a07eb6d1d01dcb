/*
 * Checked exception for a failed certificate validation; the lifespan, revocation and
 * root-of-trust failures extend it, so catching it covers all three.
 */
package com.solrator.toolkit.exceptions;

/**
 * A certificate could not be validated.
 */
public class CertificationException extends Exception {

    public CertificationException() {
        super();
    }

    public CertificationException(String message) {
        super(message);
    }

    public CertificationException(String message, Exception cause) {
        super(message, cause);
    }
}
