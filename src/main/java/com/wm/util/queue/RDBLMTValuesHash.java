package com.wm.util.queue;

import com.wm.util.Values;

/**
 * An FSMTValuesHash whose entries are kept in a database table (RDBValuesHash) instead of a
 * file: the entry and hash locks are those of FSMTValuesHash, held in this JVM.
 */
public class RDBLMTValuesHash extends FSMTValuesHash
{
	private RDBValuesHash gStore;

	protected RDBLMTValuesHash(String tableName, String key, RDBValuesHash store) throws ValuesHashException
	{
		super(tableName, key);
		gStore = (store != null) ? store : RDBValuesHash.createStore(tableName);
		_context = gStore;
	}

	/**
	 * Opens the store kept in table tableName, creating the table if it is missing.
	 */
	public static RDBLMTValuesHash create(String tableName) throws ValuesHashException
	{
		return new RDBLMTValuesHash(tableName, null, null);
	}

	/**
	 * Opens the store of table tableName under the name key; store is the table's
	 * RDBValuesHash when the caller has one, or null to open it here.
	 */
	public static RDBLMTValuesHash create(String tableName, String key, RDBValuesHash store) throws ValuesHashException
	{
		return new RDBLMTValuesHash(tableName, key, store);
	}

	/**
	 * As FSMTValuesHash.get, without the row's lock stamp that RDBValuesHash.get adds (used by
	 * RDBMTValuesHash; the locks here are those of this JVM).
	 */
	public Values get(MTTxContext id, String key, int mode, int wait) throws ValuesHashException
	{
		Values v = super.get(id, key, mode, wait);
		if (v != null)
			v.remove("VALUELOCK");
		return v;
	}

	/**
	 * Drops the table of this store.
	 */
	public void deleteStore() throws ValuesHashException
	{
		gStore.delete();
	}
}
