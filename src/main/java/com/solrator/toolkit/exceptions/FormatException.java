package com.solrator.toolkit.exceptions;

/**
 * A PKCS#7 message is malformed or of an unexpected type.
 */
public class FormatException extends PKCS7Exception {

    public FormatException() {
        super();
    }

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Exception cause) {
        super(message, cause);
    }
}
