package com.wm.data;

/**
 * An error recorded by a cursor (see IDataCursor.getLastError).
 */
public class DataException extends Exception
{
	public DataException()
	{
		super();
	}

	public DataException(String message)
	{
		super(message);
	}
}
