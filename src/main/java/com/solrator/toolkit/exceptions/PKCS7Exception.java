package com.solrator.toolkit.exceptions;

/**
 * A PKCS#7 message could not be made or read. It is an IOException because the encode and decode streams declare only IOException.
 */
public class PKCS7Exception extends java.io.IOException {

    public PKCS7Exception() {
        super();
    }

    public PKCS7Exception(String message) {
        super(message);
    }

    public PKCS7Exception(String message, Exception cause) {
        super(message, cause);
    }
}
