/*
 * Holds a namespace name with a path string; both are kept exactly as passed to the constructor.
 */
package com.wm.lang.ns;

public class NSReference {

	NSName ref;
	String path;

	/**
	 * Shared zero-length array for callers that have no references.
	 */
	public static final NSReference[] REFERENCE_NONE = new NSReference[0];

	public NSReference(NSName name, String path) {
		ref = name;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public NSName getReference() {
		return ref;
	}

}
