package com.wm.data;

/**
 * Enumerates the values of the first pair of each distinct key of an IData.
 */
class ValuesEmulatorValueEnumerator extends ValuesEmulatorEnumerator
{
	ValuesEmulatorValueEnumerator(IDataCursor c)
	{
		super(c);
	}

	public Object getValue(IDataCursor c)
	{
		return c.getValue();
	}
}
