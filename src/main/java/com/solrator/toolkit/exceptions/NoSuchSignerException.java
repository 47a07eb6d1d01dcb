package com.solrator.toolkit.exceptions;

/**
 * The certificate of a signer of a PKCS#7 message is not in the message.
 */
public class NoSuchSignerException extends PKCS7Exception {

    public NoSuchSignerException(String message) {
        super(message);
    }

    public NoSuchSignerException(String message, Exception cause) {
        super(message, cause);
    }
}
