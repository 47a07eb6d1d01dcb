/*
 * Signals WSDL processing errors. It is built from a resource-bundle key, from plain text, or from
 * another exception, whose toString becomes the message and which is kept in ex.
 */
package com.wm.lang.wsdl;

import com.wm.util.LocalizedException;

public class WSDException extends LocalizedException {

	Exception ex;
	
	public WSDException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}
	
	public WSDException(Class bundleClass, String bundleKey, String sourceId, String sub) {
		super(bundleClass, bundleKey, sourceId, sub);
	}
	
	public WSDException(Exception ex) {
		super(ex.toString());
		this.ex = ex;
	}
	
	public WSDException(String msg) {
		super(msg);
	}
}
