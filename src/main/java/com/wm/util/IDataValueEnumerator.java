package com.wm.util;

import com.wm.data.IDataCursor;

/**
 * Enumerates the values of the first pair of each distinct key of an IData.
 */
class IDataValueEnumerator extends IDataEnumerator
{
	IDataValueEnumerator(IDataCursor c)
	{
		super(c);
	}

	public Object getValue(IDataCursor ic)
	{
		return ic.getValue();
	}
}
