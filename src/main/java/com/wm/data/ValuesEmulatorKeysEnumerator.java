package com.wm.data;

/**
 * Enumerates the distinct keys of an IData, each once, in order of first occurrence.
 */
class ValuesEmulatorKeysEnumerator extends ValuesEmulatorEnumerator
{
	ValuesEmulatorKeysEnumerator(IDataCursor c)
	{
		super(c);
	}

	public Object getValue(IDataCursor c)
	{
		return c.getKey();
	}
}
