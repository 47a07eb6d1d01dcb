/*
 * Holds a long that can be changed in place through setValue and read through the Number
 * conversions.
 */
package com.wm.data;

/**
 * A small mutable wrapper class around a long.
 */
public class MLong extends java.lang.Number
{
	long num;

	public MLong(long num)
	{
		setValue(num);
	}

	public MLong(String s) throws NumberFormatException
	{
		num = Long.parseLong(s, 10);
	}

	public byte byteValue()
	{
		return (byte)num;
	}

	public double doubleValue()
	{
		return num;
	}

	public float floatValue()
	{
		return num;
	}

	public long getValue()
	{
		return num;
	}

	public int intValue()
	{
		// The cast keeps only the low 32 bits, so 4294967297 (2^32 + 1) gives 1.
		return (int)num;
	}

	public long longValue()
	{
		return num;
	}

	public void setValue(long num)
	{
		this.num = num;
	}

	public short shortValue()
	{
		return (short)num;
	}

	public String toString()
	{
		return Long.toString(num);
	}
};
