package com.solrator.toolkit.exceptions;

/**
 * The signature of a PKCS#7 message does not verify.
 */
public class SignatureException extends PKCS7Exception {

    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(String message, Exception cause) {
        super(message, cause);
    }
}
