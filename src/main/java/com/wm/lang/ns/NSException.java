/*
 * Namespace exception with no behavior of its own; each constructor hands its arguments to
 * LocalizedException: a message, a cause, or a bundle class and key with a source id and optional
 * parameters.
 */
package com.wm.lang.ns;

import com.wm.util.LocalizedException;

public class NSException extends LocalizedException
{
	public NSException()
	{
		super();
	}
	
	public NSException(Class bundleClass, String bundleKey, String sourceID)
	{
		super(bundleClass, bundleKey, sourceID);
	}

	public NSException(Class bundleClass, String bundleKey, String sourceID, String parameter)
	{
		super(bundleClass, bundleKey, sourceID, parameter);
	}

	public NSException(Class bundleClass, String key, String sourceID, Object[] objs)
	{
		super(bundleClass, key, sourceID, objs);
	}

	public NSException(String msg)
	{
		super(msg);
	}

	public NSException(Throwable t)
	{
		super(t);
	}

}
