package com.solrator.toolkit.exceptions;

/**
 * The user holds no key for any recipient of an enveloped PKCS#7 message.
 */
public class NotARecipientException extends PKCS7Exception {

    public NotARecipientException() {
        super();
    }

    public NotARecipientException(String message) {
        super(message);
    }
}
