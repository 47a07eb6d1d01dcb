/*
 * Walks a List's backing array from 0 up to curPtr, reading both fields on every call, so elements
 * appended during the walk still appear.
 */
package com.wm.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of a List in order.
 */
class ListEnumerator implements Enumeration
{
	List list;
	int index = 0;

	ListEnumerator(List list)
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
		return list.list[index++];
	}
}
