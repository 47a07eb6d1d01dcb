package com.wm.util;

import java.io.IOException;

/**
 * The IOException form of BasisException: a message id looked up in a named bundle.
 */
public class BasisIOException extends IOException
{
	protected String id;
	protected String bundleName;
	protected String[] parms;

	public BasisIOException(String id, String bundleName, String[] parms)
	{
		super(id);
		this.id = id;
		this.bundleName = bundleName;
		this.parms = parms;
	}

	public BasisIOException(String id, String bundleName, Throwable cause)
	{
		super(id, cause);
		this.id = id;
		this.bundleName = bundleName;
	}

	public String getId()
	{
		return id;
	}

	public String getMessage()
	{
		return BasisException.format(id, bundleName, parms, null, getCause());
	}
}
