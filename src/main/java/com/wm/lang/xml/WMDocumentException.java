/*
 * Exception type for errors raised while building a document tree. Its constructors pass
 * resource-bundle keys, plain messages or a wrapped exception up to WattException.
 */
package com.wm.lang.xml;

import com.wm.lang.widl.WattException;
import com.wm.util.LocalizedExceptionInfo;

/**
 * An exception that occurs while constructing the document DOM.<br>
 * @see Document
 */
public class WMDocumentException extends WattException
{
	/**
	 * Holds the exception given to the Exception constructor; every other constructor leaves it
	 * null.
	 */
	Exception ex;

	public WMDocumentException(LocalizedExceptionInfo info) {
		super(info);
	}
	public WMDocumentException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}
	public WMDocumentException(Class bundleClass, String bundleKey, String sourceId, String sub) {
		super(bundleClass, bundleKey, sourceId, sub);
	}
	public WMDocumentException(Class bundleClass, String bundleKey, String sourceId, Object subs[]) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

	/**
	 * The message comes from the wrapped exception's toString, so it includes that exception's
	 * class name.
	 */
	public WMDocumentException(Exception e) {
		super(e.toString());
		ex = e;
	}
	public WMDocumentException(String msg) {
		super(msg);	
	}
}
