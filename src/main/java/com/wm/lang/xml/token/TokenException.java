/*
 * Token errors whose message comes from a resource bundle key with optional parameters, a plain
 * message or a wrapped exception.
 */
package com.wm.lang.xml.token;

import com.wm.util.LocalizedException;

/**
 * Base class for XML Token exceptions.
 *
 */
public class TokenException extends LocalizedException
{
	/**
	 * Exception given to the wrapping constructor; its toString became the message.
	 */
	Exception ex;


	public TokenException(Class bundleClass, String key, String paramKey)
	{
		super(bundleClass, key, paramKey);
	}


	public TokenException(Class bundleClass, String key, String paramKey, String p0)
	{
		super(bundleClass, key, paramKey, p0);
	}


	public TokenException(Class bundleClass, String key, String paramKey, Object pa[])
	{
		super(bundleClass, key, paramKey, pa);
	}


	public TokenException(Exception e)
	{
		super(e.toString());
		this.ex = e;
	}


	public TokenException(String message)
	{
		super(message);
	}
}
