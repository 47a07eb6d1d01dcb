package com.wm.util.queue;

/**
 * MTValuesHash represents a (key-->value) relationship which is persisted
 * in multiple writer environments, and is modelled after the relational database
 * capacity to lock rows containing (key --> value) where the key is the row
 * pointer, the value is the row data. This allows multiple services seeking
 * to write or update the key/value given a central agreement on the way
 * that the row is locked.
 */
public interface MTValuesHash
{
	/**
	 * READ, SHARE and EXCLUSIVE are lockType values, and INDEFINITE is a timeout value. DELETED
	 * and ACTIVE are state codes. READ and ACTIVE share the value 1, so the two families must not
	 * be mixed.
	 */
	public final int READ = 0x01;
	public final int SHARE = 0x02;
	public final int EXCLUSIVE = 0x03;
	public final int INDEFINITE = -0x01;
	public final int DELETED = 0x00;
	public final int ACTIVE = 0x01;

	/**
	 * Add a Values entry using the key as lookup, fails if the Entry is locked.
	 * @param ctx previous locks owned by the context may be considered, the ctx is the <em>lock context</em>
	 * @param key String searchable index, doesn't have to be hashCode friendly.
	 * @param value the Values to persist.
	 * @return true if the <tt>Values</tt> were written.
	 */
	public abstract boolean add(com.wm.util.queue.MTTxContext ctx, String key, com.wm.util.Values value) throws ValuesHashException;
	/**
	 * Verify is the <tt>key</tt> entry exists, ignoring the lock owner of the entry.
	 * @param ctx previous locks owned by the context may be considered, the ctx is the <em>lock context</em>
	 * @param key String searchable index.
	 * @return true if the <tt>key</tt> is in the persistence environment.
	 */
	public abstract boolean containsKey(com.wm.util.queue.MTTxContext ctx, String key) throws ValuesHashException;
	/**
	 * Returns the Values held in this hash, seen through the given lock context.
	 */
	public abstract java.util.Enumeration elements(com.wm.util.queue.MTTxContext ctx) throws ValuesHashException;
	/**
	 * Reads the value for key with no lock type given.
	 */
	public abstract com.wm.util.Values get(com.wm.util.queue.MTTxContext ctx, String key) throws ValuesHashException;
	/**
	 * Reads key under lockType, which must be READ, SHARE or EXCLUSIVE.
	 */
	public abstract com.wm.util.Values get(com.wm.util.queue.MTTxContext ctx, String key, int lockType) throws ValuesHashException;
	/**
	 * Get <tt>values</tt> pointed to by key, and allow the waiting for the lock while reading.
	 * <p>
	 * @param ctx the txn locking context used to acquire the lock.
	 * @param key index into persistence store probably a HashCode friendly String.
	 * @param lockType READ, SHARE, EXCLUSIVE is the way this entry should be locked.
	 * @param timeoutMillis the time in milliseconds to wait on a lock if one currently
	 *  exists on the entry pointed to by <tt>key</tt>.
	 * @return <tt>Values</tt> if read and the lock succeeded.
	 */
	public abstract com.wm.util.Values get(com.wm.util.queue.MTTxContext ctx, String key, int lockType, int timeoutMillis) throws ValuesHashException;
	/** 
	 * return the key name of the MTValuesHash
	 * @return String name of MTValuesHash
	 */
	public abstract String getKey(com.wm.util.queue.MTTxContext ctx);
	/**
	 * Returns a state code, either ACTIVE or DELETED.
	 */
	public abstract int getValuesHashState(com.wm.util.queue.MTTxContext ctx) throws ValuesHashException;
	/**
	 * Verify wether an entry is locked <b>or</b> currently awaiting lock.
	 * @param ctx previous locks owned by the context may be considered, the ctx is the <em>lock context</em>.
	 * @param key to the entry.
	 * @return true if the entry pointed to by <tt>key</tt> is locked.
	 */
	public abstract boolean isEntryLocked(com.wm.util.queue.MTTxContext ctx, String key) throws ValuesHashException;
	/**
	 * Verify wether the ValuesHash is locked.
	 * @param locker is the locking context used when acquiring the ValuesHash lock.
	 * @return true if <tt>locker</tt> owns the lock on the MTValuesHash.
	 */
	public abstract boolean isValuesHashLocked(com.wm.util.queue.MTTxContext locker) throws ValuesHashException;
	/**
	 * Returns the keys held in this hash, seen through the given lock context.
	 */
	public abstract java.util.Enumeration keys(com.wm.util.queue.MTTxContext ctx) throws ValuesHashException;
	/**
	 * Lock the entry pointed to by the key.
	 * @param ctx locks owned by the context may be considered, the ctx is the <em>lock context</em>
	 * @param key the entry pointed to by the key.
	 * @param lockType READ, SHARE or EXCLUSIVE.
	 * @param timeout time in milliseconds to block awaiting lock release or <pre>INDEFINITE</pre>
	 * @return true if the entry lock was acquired.
	 */
	public abstract boolean lockEntry(com.wm.util.queue.MTTxContext ctx, String key, int lockType, int timeout) throws ValuesHashException;
	/**
	 * Lock the ValuesHash; until unlocked it will not be able to be 
	 * locked again.
	 * @param ctx the context to use for locking.
	 * @return true if the ValuesHash is locked as a result of this call.
	 */
	public abstract boolean lockValuesHash(com.wm.util.queue.MTTxContext ctx) throws ValuesHashException;
	/**
	 * Writes value under key with ctx as the lock context. The test treats a stale-data
	 * ValuesHashException from this call as a signal to retry.
	 */
	public abstract void put(com.wm.util.queue.MTTxContext ctx, String key, com.wm.util.Values value) throws ValuesHashException;
	/**
	 * Returns whether key's entry was removed under ctx.
	 */
	public abstract boolean remove(com.wm.util.queue.MTTxContext ctx, String key) throws ValuesHashException;
	/**
	 * stateCode takes ACTIVE or DELETED.
	 */
	public abstract void setValuesHashState(com.wm.util.queue.MTTxContext ctx, int stateCode) throws ValuesHashException;
	/**
	 * Releases the entry lock that ctx took through lockEntry or a locking get.
	 */
	public abstract void unlockEntry(com.wm.util.queue.MTTxContext ctx, String key) throws ValuesHashException;
	/**
	 * Releases the lock that ctx took through lockValuesHash.
	 */
	public abstract void unlockValuesHash(com.wm.util.queue.MTTxContext ctx) throws ValuesHashException;
	/**
	 * Writes a new value for an existing key under ctx.
	 */
	public abstract void update(com.wm.util.queue.MTTxContext ctx, String key, com.wm.util.Values value) throws ValuesHashException;
}
