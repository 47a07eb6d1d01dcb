/*
 * A queue failure carrying a localized message from a resource bundle key, a plain message, or a
 * wrapped exception. For a wrapped exception, its text becomes the message and getTrappedException
 * returns it; the other constructors leave it null.
 */
package com.wm.util.queue;

import com.wm.util.LocalizedException;

public class QueueException extends LocalizedException
{
	Exception ex;

	public QueueException(Class resourceBundle, String resourceKey, String calledClass)
	{
		super(resourceBundle, resourceKey, calledClass);
	}
	public QueueException(Class resourceBundle, String resourceKey, String calledClass, String subst1)
	{
		super(resourceBundle, resourceKey, calledClass, subst1);
	}
	public QueueException(Class resourceBundle, String resourceKey, String calledClass, Object[] subst)
	{
		super(resourceBundle, resourceKey, calledClass, subst);
	}
	public QueueException(Exception startex)
	{
		super(startex.toString());
		ex = startex;
	}
	public QueueException(String msg)
	{
		super(msg);
	}
	public Exception getTrappedException()
	{
		return ex;
	}
}
