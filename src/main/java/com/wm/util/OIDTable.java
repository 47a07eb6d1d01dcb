package com.wm.util;

import java.util.IdentityHashMap;

/**
 * A table keyed by object identity, not by equals: encoders map each object they have written
 * to its id, and decoders map ids to the objects read.
 */
public class OIDTable
{
	private final IdentityHashMap table = new IdentityHashMap();

	public synchronized Object put(Object key, Object value)
	{
		return table.put(key, value);
	}

	public synchronized Object get(Object key)
	{
		return table.get(key);
	}

	public synchronized Object remove(Object key)
	{
		return table.remove(key);
	}

	public synchronized int size()
	{
		return table.size();
	}

	public synchronized void clear()
	{
		table.clear();
	}
}
