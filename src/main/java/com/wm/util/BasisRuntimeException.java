package com.wm.util;

/**
 * The unchecked form of BasisException. Its ids are looked up in the core exception bundle.
 */
public class BasisRuntimeException extends RuntimeException
{
	public static final String BUNDLE = "com.wm.resources.CoreExcpMsgs";

	protected String id;
	protected String[] parms;

	public BasisRuntimeException(String id)
	{
		this(id, (String[]) null);
	}

	public BasisRuntimeException(String id, String[] parms)
	{
		super(id);
		this.id = id;
		this.parms = parms;
	}

	public String getId()
	{
		return id;
	}

	public String getMessage()
	{
		return BasisException.format(id, BUNDLE, parms, null, null);
	}
}
