package com.wm.net;

import com.wm.util.LocalizedIOException;

/**
 * Signals that a format of some sort is wrong during HTTP processing.
 */

public class HttpFormatException extends LocalizedIOException {
	/**
	 * The HTTP error code; zero if none is specified.
	 **/
	int code;

	// CONSTRUCTORS

	public HttpFormatException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}
	public HttpFormatException(Class bundleClass, String bundleKey, String sourceId, int code) {
		super(bundleClass, bundleKey, sourceId);
		this.code = code;
	}
	public HttpFormatException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}
	public HttpFormatException(Class bundleClass, String bundleKey, String sourceId, Object subs[]) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

	// PUBLIC METHODS
	public final int getCode() {
		// Returns zero when no HTTP code was given.
		return code;
	}
}
