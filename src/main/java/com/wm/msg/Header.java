/*
 * Holds one attribute/value pair of a message header and converts it to and from IData under the
 * keys "key" and "val", so getAsData and setFromData round-trip the same two strings.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;

public class Header implements IDataPortable {

	protected String attribute;
	protected String value;
	public static String KEY_KEY = "key";
	public static String KEY_VALUE = "val";

	public Header() {
	}

	public Header(String attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

	public IData getAsData() {

		Object o[][] = { { KEY_KEY, attribute }, { KEY_VALUE, value } };
		return IDataFactory.create(o);
	}

	public String getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}

	/**
	 * A missing key leaves the matching field null; the cursor is destroyed after both reads.
	 */
	public void setFromData(IData data) {
		// pull out data
		IDataCursor data_c = data.getCursor();

		attribute = IDataUtil.getString(data_c, KEY_KEY);
		value = IDataUtil.getString(data_c, KEY_VALUE);
		data_c.destroy();
	}
}
