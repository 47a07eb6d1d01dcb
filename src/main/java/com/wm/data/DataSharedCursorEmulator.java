/*
 * Wraps any IDataCursor so it can be handed out as an IDataSharedCursor. The only way to build one
 * is create, and each overridden cursor method locks the emulator and delegates to the parent
 * wrapper. Only calls through the same emulator exclude each other. setErrorMode, getLastError and
 * hasMoreErrors are not overridden here and are inherited without that lock.
 */
package com.wm.data;

/**
 * Gives a plain cursor the IDataSharedCursor contract: every call is synchronized on this
 * wrapper, so threads sharing it do not interleave inside one move or edit.
 */
public class DataSharedCursorEmulator extends DataCursorWrapper implements IDataSharedCursor
{
	/**
	 * The constructor is private, so every instance comes from create.
	 */
	private DataSharedCursorEmulator(IDataCursor cursor)
	{
		super(cursor);
	}

	public static IDataSharedCursor create(IDataCursor cursor)
	{
		return new DataSharedCursorEmulator(cursor);
	}

	/**
	 * Each call is locked on its own, so between a delete and a following getValue from one
	 * thread, another thread may move the cursor.
	 */
	public synchronized boolean delete() { return super.delete(); }
	/**
	 * destroy takes the lock as well, so it cannot run while another thread is inside a move on
	 * this emulator.
	 */
	public synchronized void destroy() { super.destroy(); }
	public synchronized boolean first() { return super.first(); }
	public synchronized boolean first(String key) { return super.first(key); }
	/**
	 * The clone is wrapped in a new emulator with its own monitor, so calls through the clone do
	 * not wait for calls through this cursor.
	 */
	public synchronized IDataCursor getCursorClone() { return create(super.getCursorClone()); }
	public synchronized String getKey() { return super.getKey(); }
	public synchronized Object getValue() { return super.getValue(); }
	public synchronized boolean hasMoreData() { return super.hasMoreData(); }
	public synchronized void home() { super.home(); }
	public synchronized void insertAfter(String key, Object value) { super.insertAfter(key, value); }
	public synchronized void insertBefore(String key, Object value) { super.insertBefore(key, value); }
	public synchronized IData insertDataAfter(String key) { return super.insertDataAfter(key); }
	public synchronized IData insertDataBefore(String key) { return super.insertDataBefore(key); }
	public synchronized boolean last() { return super.last(); }
	public synchronized boolean last(String key) { return super.last(key); }
	public synchronized boolean next() { return super.next(); }
	public synchronized boolean next(String key) { return super.next(key); }
	public synchronized boolean previous() { return super.previous(); }
	public synchronized boolean previous(String key) { return super.previous(key); }
	public synchronized void setKey(String key) { super.setKey(key); }
	public synchronized void setValue(Object value) { super.setValue(value); }
}
