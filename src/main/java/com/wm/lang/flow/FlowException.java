/*
 * Exception type for flow nodes, built either from a localized bundle key with optional
 * substitutions or from a plain message. The constructor taking an Exception uses its toString()
 * as the message and keeps the original so callers can retrieve it through getTrappedException.
 */
package com.wm.lang.flow;

import com.wm.util.LocalizedException;
import com.wm.util.LocalizedExceptionInfo;

/**
 * Exceptions that can be thrown by flow nodes.
 *
 * @see		com.wm.util.LocalizedException
 */
public class FlowException extends LocalizedException {
	/**
	 * Set only by the Exception constructor, so getTrappedException returns null for exceptions
	 * built any other way.
	 */
	Exception ex;
	
	public FlowException(LocalizedExceptionInfo info) {
		super(info);
	}

	public FlowException(Class bundleClass, String bundleKey, String sourceID) {
		super(bundleClass, bundleKey, sourceID);
		
	}

	public FlowException(Class bundleClass, String bundleKey, String sourceID, String sub) {
		super(bundleClass, bundleKey, sourceID, sub);
		
	}

	public FlowException(Class bundleClass, String bundleKey, String sourceID, Object[] subs) {
		super(bundleClass, bundleKey, sourceID, subs);
		
	}
	
	public FlowException(Exception ex) {
		super(ex.toString());
		this.ex = ex;
	}
	
	public FlowException(String msg) {
		super(msg);
	}
	
	public Exception getTrappedException() {
		return ex;
	}
}
