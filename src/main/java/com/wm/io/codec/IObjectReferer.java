package com.wm.io.codec;

/**
 * Lets a codec write a value that repeats in a stream once and refer to it by number afterwards.
 * The writer and the reader of one stream each keep one referer for the whole stream.
 */
public interface IObjectReferer
{
	/** The number the value was registered under, or -1. */
	public int getReference(Object value);

	/** Registers a value being written and returns its new number. */
	public int addReference(Object value);

	/** Registers a value read under the given number. */
	public void putReference(int number, Object value);

	/** The value read under the given number, or null. */
	public Object getObject(int number);
}
