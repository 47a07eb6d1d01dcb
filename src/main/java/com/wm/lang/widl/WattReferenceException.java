package com.wm.lang.widl;

/**
 * Thrown when an object reference (ORN) or an element name in one cannot be parsed.
 */
public class WattReferenceException extends WattException {
	public WattReferenceException(String msg) {
		super(msg);
	}
}
