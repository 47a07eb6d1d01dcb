/*
 * Exception used by the schema coder, built on LocalizedException. Each constructor passes its
 * arguments unchanged to the matching superclass constructor: nothing, a plain message, a wrapped
 * LocalizedException, or a bundle class, key and source id with one parameter or an array of
 * substitutions.
 */
package com.wm.xsd.coder;

import com.wm.util.LocalizedException;

public class XSDCoderException extends LocalizedException {

	public XSDCoderException() {
		super();
	}
	
	protected XSDCoderException(LocalizedException ex) {
		super(ex);
	}
	
	public XSDCoderException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}
	
	public XSDCoderException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}
	
	public XSDCoderException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

	public XSDCoderException(String msg) {
		super(msg);
	}

}
