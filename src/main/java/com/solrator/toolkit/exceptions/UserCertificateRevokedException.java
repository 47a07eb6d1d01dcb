package com.solrator.toolkit.exceptions;

/**
 * The user's own certificate was found revoked.
 */
public class UserCertificateRevokedException extends Exception {

    public UserCertificateRevokedException() {
        super();
    }

    public UserCertificateRevokedException(String message) {
        super(message);
    }
}
