package com.solrator.toolkit.exceptions;

/**
 * A setting of a PKCS#7 stream cannot be changed now, or not to this value.
 */
public class PropertyChangeException extends PKCS7Exception {

    public PropertyChangeException() {
        super();
    }

    public PropertyChangeException(String message) {
        super(message);
    }
}
