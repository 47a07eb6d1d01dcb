package com.wm.util;

import com.wm.data.IDataCursor;

/**
 * Enumerates the distinct keys of an IData.
 */
class IDataKeyEnumerator extends IDataEnumerator
{
	IDataKeyEnumerator(IDataCursor c)
	{
		super(c);
	}

	public Object getValue(IDataCursor ic)
	{
		return ic.getKey();
	}
}
