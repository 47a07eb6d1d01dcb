package com.solrator.toolkit.exceptions;

/**
 * A message exchange with the certification authority failed.
 */
public class PKIXException extends Exception {

    public PKIXException() {
        super();
    }

    public PKIXException(String message) {
        super(message);
    }
}
