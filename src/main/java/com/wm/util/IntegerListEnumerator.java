package com.wm.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an IntegerList in order, as Integers.
 */
class IntegerListEnumerator implements Enumeration
{
	IntegerList list;
	int index = 0;

	IntegerListEnumerator(IntegerList list)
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
		return Integer.valueOf(list.list[index++]);
	}
}
