package com.wm.util.old;

import java.io.Serializable;

/**
 * Stands for a null value in an old Values, whose Hashtable cannot hold null.
 */
class NullObject implements Serializable
{
	private static final NullObject NULL = new NullObject();

	private NullObject()
	{
	}

	static NullObject getNullObject()
	{
		return NULL;
	}

	public String toString()
	{
		return "null";
	}
}
