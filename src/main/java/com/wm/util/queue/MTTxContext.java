package com.wm.util.queue;

/**
 * The lock context of an MTValuesHash call: locks taken under one context are held by it,
 * and two contexts that are equal share them. toString() names the context in lock ids.
 */
public interface MTTxContext
{
	public boolean equals(MTTxContext ctx);

	public Object getObject();

	public String toString();
}
