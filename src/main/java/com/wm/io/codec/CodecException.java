package com.wm.io.codec;

/**
 * An object that a codec cannot write, or input that is not in the codec's format.
 */
public class CodecException extends Exception
{
	public CodecException(String message)
	{
		super(message);
	}

	public CodecException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
