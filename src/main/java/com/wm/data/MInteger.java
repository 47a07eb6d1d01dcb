/*
 * Holds an int that can be changed in place through setValue and read through the Number
 * conversions.
 */
package com.wm.data;

/**
 * A small mutable wrapper class around an int.
 */
public class MInteger extends java.lang.Number
{
	int num;

	public MInteger(int num)
	{
		setValue(num);
	}

	public MInteger(String s) throws NumberFormatException
	{
		// Parses decimal only, with an optional sign; whitespace or a value beyond the int range
		// throws NumberFormatException.
		num = Integer.parseInt(s, 10);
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

	public int getValue()
	{
		return num;
	}

	public int intValue()
	{
		return num;
	}

	public long longValue()
	{
		return (long)num;
	}

	public void setValue(int num)
	{
		this.num = num;
	}

	public short shortValue()
	{
		// The cast keeps the low 16 bits, so 70000 becomes 4464.
		return (short)num;
	}

	public String toString()
	{
		return Integer.toString(num);
	}
};
