package com.wm.util.codec;

import com.wm.io.codec.IObjectReferer;

import java.util.HashMap;

/**
 * An IObjectReferer on two maps: values (compared with equals) to numbers for writing, numbers
 * to values for reading. Numbers count up from 0.
 */
public class SimpleReferenceManager implements IObjectReferer
{
	private final HashMap numbers = new HashMap();
	private final HashMap values = new HashMap();

	public synchronized int getReference(Object value)
	{
		Integer n = (Integer) numbers.get(value);
		return (n == null) ? -1 : n.intValue();
	}

	public synchronized int addReference(Object value)
	{
		int n = numbers.size();
		numbers.put(value, Integer.valueOf(n));
		return n;
	}

	public synchronized void putReference(int number, Object value)
	{
		values.put(Integer.valueOf(number), value);
	}

	public synchronized Object getObject(int number)
	{
		return values.get(Integer.valueOf(number));
	}
}
