/*
 * A ServiceException subtype whose constructors each pass their arguments to the matching
 * superclass constructor; it adds no behaviour of its own beyond being a separate type to catch.
 */
package com.wm.app.b2b.client;

public class AccessException extends ServiceException {
	public AccessException() {
	}

	public AccessException(Class bname, String keyName, String src) {
		super(bname, keyName, src);
	}

	public AccessException(Class bname, String keyName, String src, String arg1) {
		super(bname, keyName, src, arg1);
	}

	public AccessException(Class bname, String keyName, String src, Object args[]) {
		super(bname, keyName, src, args);
	}

	/**
	 * The message-only form supplies null as the superclass's second argument.
	 */
	public AccessException(String msg) {
		super(msg, null);
	}

	public AccessException(Throwable cause) {
		super(cause);
	}
}
