package com.wm.soap.coder;

import java.lang.reflect.Array;

/**
 * @exclude
 */
public abstract class BaseTypeCoder
{
	/**
	 * @exclude
	 */
	abstract public Class getJavaClass();

	/**
	 * @exclude
	 * Answers null if the array cannot be created for the given dimensions.
	 */
	public Object createArray(int[] dimensions)
	{
		Object array = null;
		try
		{
			array = Array.newInstance(getJavaClass(), dimensions);
		}
		catch (IllegalArgumentException e)
		{}
		catch (NegativeArraySizeException e)
		{}

		return array;
	}
}
