package com.solrator.toolkit.exceptions;

/**
 * The certificate of a signer of a PKCS#7 message cannot be validated.
 */
public class CertNotTrustedException extends PKCS7Exception {

    public CertNotTrustedException(String message) {
        super(message);
    }

    public CertNotTrustedException(String message, Exception cause) {
        super(message, cause);
    }
}
