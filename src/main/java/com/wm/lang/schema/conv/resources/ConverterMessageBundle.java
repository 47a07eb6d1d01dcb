/*
 * Supplies the converter's user-facing message templates, keyed by numeric codes 9101 to 9106 held
 * as strings, plus a fixed facility code for the bundle.
 */
package com.wm.lang.schema.conv.resources;

import com.wm.util.B2BListResourceBundle;

public class ConverterMessageBundle extends B2BListResourceBundle {

	public static final String MESSAGE_BUILDER_NOT_FOUND = String.valueOf(9101);
	public static final String MESSAGE_DUPLICATE_RECORD = String.valueOf(9102);
	public static final String MESSAGE_ANGRY_SERVER = String.valueOf(9103);
	public static final String MESSAGE_MISSING_ROOT_ELEMENT = String
			.valueOf(9104);
	public static final String DIMENSION_OVER_FLOW = String.valueOf(9105);
	public static final String CONTENT_TYPE_RECURSION = String.valueOf(9106);

	/**
	 * Each row pairs a key constant with its template, and {0} is filled with one caller-supplied
	 * argument such as a type or record name.
	 */
	static final Object[][] contents = { { MESSAGE_BUILDER_NOT_FOUND,
			"Document Type generation error: {0}" },
			{ MESSAGE_DUPLICATE_RECORD,
					"{0} - Document Type exists with the same name" },
			{ MESSAGE_ANGRY_SERVER,
					"Integration Server says - {0}" },
			{ MESSAGE_MISSING_ROOT_ELEMENT,
					"{0} - unable to locate the root element" },
			{
					DIMENSION_OVER_FLOW,
					"Cannot process multi-dimensional array {0}.  The maximum supported dimensionality for arrays is 2." },
			{
					CONTENT_TYPE_RECURSION,
					"Complex type {0} is recursive. webMethods Integration Server does not support creating a document type from an XSD with a recursive complex type." } };

	public Object[][] getContents() {
		return contents;
	}

	/**
	 * The facility code is fixed and does not depend on the message key.
	 */
	public int getFacility() {
		return 82;
	}
}
