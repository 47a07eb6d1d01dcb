/*
 * Holds a float that can be changed in place through setValue and read through the Number
 * conversions, which narrow by plain casts.
 */
package com.wm.data;

/**
 * A small mutable wrapper class around a float.
 */
public class MFloat extends java.lang.Number
{
	float num;

	public MFloat(float num)
	{
		setValue(num);
	}

	public MFloat(String s) throws NumberFormatException
	{
		// Float.valueOf accepts surrounding whitespace and forms such as NaN, and a number beyond
		// float range, such as 1e50, becomes Infinity rather than failing.
		num = Float.valueOf(s).floatValue();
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

	public float getValue()
	{
		return num;
	}

	public int intValue()
	{
		return (int)num;
	}

	public long longValue()
	{
		return (long)num;
	}

	public void setValue(float num)
	{
		this.num = num;
	}

	public short shortValue()
	{
		return (short)num;
	}

	public String toString()
	{
		return Float.toString(num);
	}
};
