package com.wm.util.queue;

/**
 * A provider of ValuesHash stores, named by watt.server.cluster.storeProvider and used by
 * ValuesHashFactory in cluster mode.
 */
public interface ValuesHashFactoryIf
{
	public ValuesHash create(String storeName) throws ValuesHashException;
}
