package com.solrator.toolkit.exceptions;

import iaik.x509.X509Certificate;

/**
 * A certificate of a chain is revoked; getCertificate() names it.
 */
public class RevocationException extends CertificationException {

    private X509Certificate certificate;

    public RevocationException(String message, X509Certificate certificate) {
        super(message);
        this.certificate = certificate;
    }

    /**
     * Returns the revoked certificate.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }
}
