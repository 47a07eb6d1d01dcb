package com.wm.util;

/**
 * One entry of a FastHash bucket chain.
 */
class FastHashEntry
{
	int hash;
	Object key;
	Object value;
	FastHashEntry next;

	FastHashEntry(int hash, Object key, Object value, FastHashEntry next)
	{
		this.hash = hash;
		this.key = key;
		this.value = value;
		this.next = next;
	}

	/** Copies this entry and the rest of its chain; keys and values are shared. */
	public Object clone()
	{
		return new FastHashEntry(hash, key, value, (next != null) ? (FastHashEntry) next.clone() : null);
	}
}
