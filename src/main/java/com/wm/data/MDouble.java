/*
 * Holds a double that callers can change in place through setValue and read through the Number
 * conversions, each of which narrows by a plain Java cast.
 */
package com.wm.data;

/**
 * A small mutable wrapper class around a double.
 */
public class MDouble extends java.lang.Number
{
	double num;

	public MDouble(double num)
	{
		setValue(num);
	}

	public MDouble(String s) throws NumberFormatException
	{
		num = Double.valueOf(s).doubleValue();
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
		return (float)num;
	}

	public double getValue()
	{
		return num;
	}

	public int intValue()
	{
		// The cast truncates toward zero and clamps out-of-range values, so 2.9 gives 2 and NaN
		// gives 0.
		return (int)num;
	}

	public long longValue()
	{
		return (long)num;
	}

	public void setValue(double num)
	{
		this.num = num;
	}

	public short shortValue()
	{
		return (short)num;
	}

	public String toString()
	{
		return Double.toString(num);
	}
};
