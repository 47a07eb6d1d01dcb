package com.wm.util.old;

import com.wm.util.List;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the keys of an old Values in their insertion order.
 */
class ValuesEnumerator implements Enumeration
{
	List keys;
	int index = 0;

	ValuesEnumerator(List keys)
	{
		this.keys = keys;
	}

	public boolean hasMoreElements()
	{
		return index < keys.size();
	}

	public Object nextElement()
	{
		if (index >= keys.size())
			throw new NoSuchElementException();
		return keys.elementAt(index++);
	}
}
