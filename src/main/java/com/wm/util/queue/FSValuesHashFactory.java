/*
 * Opens a FSValuesHash file named storeName plus ".vdb", syncing every header write; any failure
 * becomes a ValuesHashException with only its message.
 */
package com.wm.util.queue;

public class FSValuesHashFactory implements ValuesHashFactoryIf
{
	public FSValuesHashFactory()
	{
	}
	public ValuesHash create(String storeName) throws ValuesHashException
	{
		try
		{
			FSValuesHash v = com.wm.util.queue.FSValuesHash.create(storeName+".vdb");
			v.setSyncWrites(true);
			return (ValuesHash)v;
		}
		catch (Exception e)
		{
			throw new ValuesHashException(e.getMessage());
		}
	}
}
