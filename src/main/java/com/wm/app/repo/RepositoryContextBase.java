package com.wm.app.repo;

import com.wm.util.Values;

import java.util.Enumeration;

/**
 * Defines behavior required for Repository context implementations. Specifically,
 * any concrete implementation of this class should represent a logical subset of
 * the Repository and allow locking and unlocking at a single level of the Repository
 * space (i.e., on specific Values objects stored in the Repository and required to implement
 * the functionality of the context). The key value of the context, any objects retrieved with
 * get() operations, and modified objects passed to put()/update() operations are meant
 * to represent the underlying Repository objects and not a disconnected copy.  This means
 * RepositoryContext-type objects based on this class should store a reference to the
 * underlying Values object and should operate directly on that object only..
 * @see com.wm.app.repo.Repository
 * @see com.wm.app.repo.RepositoryContext
 * @see com.wm.util.Values
 */

public abstract class RepositoryContextBase 
{

	/**
	 * Repository access mode indicating that sharing of lock is allowed and
	 * data will be read from the Repository.
	 */
	public static final int READ = 1;

	/**
	 * Repository access mode indicating that sharing of lock is allowed and
	 * data will be read from the Repository and possibly stored in the Repository
	 * from changes made to a local copy of the Values object.
	 */
	public static final int SHARE = 2;

	/**
	 * Repository access mode indicating that sharing of lock is disallowed and
	 * data will be read-from and written-to the Repository.
	 */
	public static final int EXCLUSIVE = 3;

	/**
	 * Repository wait time symbol indicating that the lock request for the entry
	 * should be blocked indefinitely if it can not be granted.
	 */
	public static final int INDEFINITE = -1;

	/**
	 * Value reserved to represent a context that was deleted.
	 */
	public final static int DELETED = 0;

	/**
	 * Subclasses supply the storage and locking. READ 1, SHARE 2 and EXCLUSIVE 3 are distinct
	 * positive values, while INDEFINITE is -1 and DELETED is 0, so neither can be mistaken for a
	 * lock mode or for a positive wait in seconds. RepositoryContext copies these constants, so
	 * values pass between the two classes unchanged.
	 */
	public RepositoryContextBase()
	{
	}

	/**
	 * Abstract method for adding the Values to the repository.
	 * Unlike put(), this method requires the addition to fail
	 * if this entry already exists.
	 * @param ctxKey The name of the object to add in the repository.
	 * @param value The Values object to add.
	 * @return true If the object did not previously exist and was added
	 * successfully, false if the object previously existed.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract boolean add(String ctxKey, Values value)
		throws RepositoryException;

	/**
	 * Abstract method for testing for the existence of an object in the repository.
	 * @param ctxKey The name of the object to check for.
	 * @return true If the object exists.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract boolean containsKey(String ctxKey)
		throws RepositoryException;

	/**
	 * Abstract method for enumerating over the objects in the repository
	 * returning an enumeration list that represents the set of objects directly
	 * under the context.
	 * @return Enumerator object for the elements within this context.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract Enumeration elements()
		throws RepositoryException;

	/**
	 * Retrieves the named object. Unless otherwise specified,
	 * default behavior is to retrieve the object with a READ lock on the entry.
	 *
	 * Since an exception can be thrown, programmers should always perform function
	 * requiring this data within the try block, followed immediately by
	 * the finally clause calling the unlock() method.
	 *
	 * @param ctxKey the name of the object to lookup
	 * @return Object accessed
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public Values get(String ctxKey) throws RepositoryException
	{
		// Routes through the abstract three-argument get, so a subclass defines the behaviour of
		// every overload there. With INDEFINITE the call blocks until the READ lock is granted; in
		// this API the matching release is unlockEntry(String).
		return get(ctxKey, READ, INDEFINITE);
	}

	/**
	 * Retrieves the named object. This method accepts a
	 * parameter which indicates the type of operation that will be performed
	 * on the object.  By specifying the operation that will be performed,
	 * the repository can place locks on the data appropriately so that no
	 * two processes (other than the repository itself) will be attempting to
	 * update the same data at the same time.
	 *
	 * Since an exception can be thrown, programmers should always perform function
	 * requiring this data within the try block, followed immediately by
	 * the finally clause calling the unlock() method.
	 *
	 * @param ctxKey the name of the object to lookup
	 * @param op Type of access (READ, etc.)
	 * @return A Values object accessed.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public Values get(String ctxKey, int op) throws RepositoryException
	{
		// The caller chooses the mode, but the wait is always INDEFINITE; only the three-argument
		// form can return null on timeout.
		return get(ctxKey, op, INDEFINITE);
	}

	/**
	 * Abstract method to retrieves the named object. This method accepts a
	 * parameter which indicates the type of operation that will be performed
	 * on the object and a time to wait on the lock.  By specifying the operation
	 * that will be performed, the repository can place locks on the data
	 * appropriately so that no two processes (other than the repository itself)
	 * will be attempting to update the same data at the same time.
	 *
	 * Since an exception can be thrown, programmers should always perform function
	 * requiring this data within the try block, followed immediately by
	 * the finally clause calling the unlock() method.
	 *
	 * @param ctxKey the name of the object to lookup
	 * @param op Type of access (READ, etc.)
	 * @param secs time to wait on lock in seconds
	 * @return Object accessed
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract Values get(String ctxKey, int op, int secs) throws RepositoryException;


	/**
	 * Retrieves the enable/disable state for the context.
	 * @return Return <code>true</code> or <code>false</code> indicating
	 * the enabled state of the context respectively.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	abstract public int getContextState() throws RepositoryException;

	/**
	 * Retrieves the key value associated with this RepositoryContextBase.  Every RepositoryContextBase
	 * has a key value that the Repository uses to index its location within the Repository and
	 * to identify it uniquely.
	 *
	 * @return The key value associated with this RepositoryContextBase instance.
	 */
	public abstract String getKey()
		throws RepositoryException;

	/**
	 * Returns <code>true</code> if the repository is locked by
	 * any process (could be this process).
	 * @return <code>true</code> if the repository is locked.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	abstract public boolean isContextLocked()
		throws RepositoryException;

	/**
	 * Determines if the entry is locked or available to be locked/used.
	 *
	 * @return <code>true</code> if the entry is locked.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	abstract public boolean isEntryLocked(String ctxKey)
		throws RepositoryException;

	/**
	 * Abstract method for enumerating over the names of  the objects in the repository
	 * returning an enumeration list that represents the names of the objects directly
	 * under the context.
	 * @return Eumeration object of object names.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract Enumeration keys()
		throws RepositoryException;

	/**
	 * Abstract method to lock the repository for for exclusive use.
	 * Unless otherwise specified, default behavior is to wait indefinitely
	 * for a lock to be established.
	 * @return <code>true</code> if this process was the one to lock the repository.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract boolean lockContext() throws RepositoryException;

	/**
	 * Abstract method to lock the specified repository data from be
	 * be used/accessed by any other client depending on the lock mode.
	 *
	 * @param ctxKey The key of the Values to access/lock within the repository.
	 * @param op Type of access (READ, etc.)
	 * @param secs Number of seconds to wait for auth.
	 * @return <code>true</code> if this process was the one to lock successfully,
	 * false all other conditions.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract boolean lockEntry(String ctxKey, int op, int secs)
		throws RepositoryException;

	/**
	 * Abstract method to store the passed value associated with the specified key.
	 * If this is the first put of this object, this method implicitly adds
	 * the new object to the repository with EXCLUSIVE use by this process, this
	 * is similar to the {@link #lockEntry} method with a INDEFINITE wait.
	 *
	 * <p>The put method fails if the entry key is null or the supplied Values
	 * object is null, or the passed object is not a Values object.</p>
	 *
	 * <p>If it is intended to perform multiple updates to the repository object,
	 * performance can be improved by locking the data, using direct returned
	 * values object to update the data, signaling or checkpointing the repository,
	 * and releasing the lock when all updates are completed. This is most valuable
	 * when multiple writes to the same Repository entry. In this mode, using this
	 * avoids doing a put() calling automatically for each change to the
	 * repository.</p>
	 *
	 * Since an exception can be thrown, programmers should always perform function
	 * requiring this data within the try block, followed immediately by
	 * the finally clause calling the unlock() method.
	 *
	 * @param name The keyname of the data to be update.
	 * @param store The Values object, with updated contents to be swapped into the repository.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract void put(String name, Values store)
		throws RepositoryException;

	/**
	 * Removes an entry from the repository - immediately after removal,
	 * the entry can no longer be accessed via this API.
	 *
	 * @param ctxKey The name of the object to remove. Must exist.
	 * @return True if removed otherwise false if nothing was removed.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract boolean remove(String ctxKey)
		throws RepositoryException;

	/**
	 * Sets the state for this context in the Repository.
	 * @param stat <code>true</code> for enallowed or <code>false</code> to disallow operations
	 * on this context.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract void setContextState(int stat)
		throws RepositoryException;

	/**
	 * Releases exclusive control of the repository and returns it to
	 * the inventory of repository resources.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract void unlockContext()
		throws RepositoryException;

	/**
	 * Releases exclusive control of the named entry and returns it to
	 * the inventory of repository resources.
	 * @param ctxKey The name of the object to unlock. Must exist.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	public abstract void unlockEntry(String ctxKey)
		throws RepositoryException;

	/**
	 * Similar to {@link #put(String,Values)}, except that it
	 * assumes that the object already exists.  If this is not correct
	 * this method throws an exception.
	 *
	 * @param name The key name of the value to update.
	 * @param value The replacement for the existing Values data.
	 * @exception RepositoryException thrown if an error occurs during processing.
	 */
	abstract public void update(String name, Values value)
		throws RepositoryException;
}
