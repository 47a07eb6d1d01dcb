package com.solrator.toolkit.exceptions;

/**
 * No chain to the root of trust, or the root of trust may not be used.
 */
public class CertificationRootException extends CertificationException {

    public CertificationRootException() {
        super();
    }

    public CertificationRootException(String message) {
        super(message);
    }
}
