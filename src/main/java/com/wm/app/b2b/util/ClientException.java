/*
 * Localized exception that can also carry an integer code; only the constructor taking an int sets
 * it, so every other constructor leaves getCode returning 0.
 */
package com.wm.app.b2b.util;

import com.wm.util.LocalizedException;

public class ClientException extends LocalizedException {
	/**
	 * Stays 0 unless the int constructor supplied a value.
	 */
	int	code;

public ClientException(Class bundleClass, String bundleKey, String subject) {
	super(bundleClass, bundleKey, subject);
}

public ClientException(Class bundleClass, String bundleKey, String subject, int code) {
	super(bundleClass, bundleKey, subject);
	this.code = code;
}

public ClientException(Class bundleClass, String bundleKey, String subject, String params) {
	super(bundleClass, bundleKey, subject, params);
}

public ClientException(Class bundleClass, String bundleKey, String subject, Object[] params) {
	super(bundleClass, bundleKey, subject, params);
}

public final int getCode() {
	return code;
}
}
