/*
 * Enumerates the entries under a cursor once per distinct key: the constructor collects every key
 * into a set, and each nextElement advances the cursor to the next entry whose key is still
 * unseen, removes that key, and returns what the subclass's getValue reads there.
 */
package com.wm.data;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

abstract class ValuesEmulatorEnumerator implements Enumeration
{
	Hashtable notfound = new Hashtable();
	IDataCursor next;

	ValuesEmulatorEnumerator(IDataCursor n)
	{
		next = n;
		// A clone does the walk so the stored cursor stays at its starting position for
		// nextElement.
		IDataCursor cr = next.getCursorClone();
		boolean hasNext;
		while (hasNext = cr.next())
		{
			if (!notfound.containsKey(cr.getKey()))
			{
				notfound.put(cr.getKey(), "");
			}
		}
		cr.destroy();
	}

	public abstract Object getValue(IDataCursor c);
	
	public boolean hasMoreElements()
	{
		return (!notfound.isEmpty());
	}

	public Object nextElement()
	{
		boolean found;
		// With keys a, b, a, the second a is skipped because its key was already removed.
		while (((found = next.next())) && (!notfound.containsKey(next.getKey())))
			;
		if (!found)
			throw new NoSuchElementException();
		String key = next.getKey();
		if (key != null)
			notfound.remove(next.getKey());
		return getValue(next);
	}
}
