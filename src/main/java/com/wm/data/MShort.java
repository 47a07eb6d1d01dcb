/*
 * Holds a short that can be changed in place through setValue and read through the Number
 * conversions.
 */
package com.wm.data;

/**
 * A small mutable wrapper class around a short.
 */
public class MShort extends java.lang.Number
{
	short num;

	public MShort(String s) throws NumberFormatException
	{
		// A value outside -32768 to 32767, such as 40000, throws NumberFormatException instead of
		// wrapping.
		num = Short.parseShort(s, 10);
	}

	public MShort(short num)
	{
		setValue(num);
	}

	public byte byteValue()
	{
		// The cast keeps the low 8 bits, so 300 gives 44.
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

	public short getValue()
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

	public void setValue(short num)
	{
		this.num = num;
	}

	public short shortValue()
	{
		return num;
	}

	public String toString()
	{
		return Short.toString(num);
	}
};
