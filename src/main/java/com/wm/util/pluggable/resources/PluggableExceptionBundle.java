/*
 * Supplies the localized message table for pluggable exceptions, mapping the one key TABLE_INDEX
 * to a message whose {0} and {1} take an index and a table.
 */
package com.wm.util.pluggable.resources;

import com.wm.util.B2BListResourceBundle;

public class PluggableExceptionBundle extends B2BListResourceBundle {

	public static final String TABLE_INDEX = String.valueOf(9201);

	static final Object[][] contents = new Object[][] {
		// WM Pluggable exceptions
		{ TABLE_INDEX,  "index {0} out of range of table {1}" },
	};

	public Object[][] getContents() {
		return PluggableExceptionBundle.contents;
	}

	public int getFacility() {
		return 18;
	}
}
