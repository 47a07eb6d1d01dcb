package com.wm.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of a BooleanList in order, as Booleans.
 */
class BooleanListEnumerator implements Enumeration
{
	BooleanList list;
	int index = 0;

	BooleanListEnumerator(BooleanList list)
	{
		this.list = list;
	}

	public boolean hasMoreElements()
	{
		return index < list.curPtr;
	}

	public Object nextElement()
	{
		if (index >= list.curPtr)
			throw new NoSuchElementException();
		return Boolean.valueOf(list.list[index++]);
	}
}
