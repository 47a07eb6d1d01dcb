package com.wm.util;

import com.wm.util.sort.QuickSort;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates keys in ascending order (a sorted copy taken when it is created).
 */
class SortedValuesEnumerator implements Enumeration
{
	String[] keys;
	int index = 0;

	SortedValuesEnumerator(String[] keys)
	{
		this.keys = QuickSort.sort(keys);
	}

	public boolean hasMoreElements()
	{
		return index < keys.length;
	}

	public Object nextElement()
	{
		if (index >= keys.length)
			throw new NoSuchElementException();
		return keys[index++];
	}
}
