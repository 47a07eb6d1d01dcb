/*
 * Wraps one repository context, opened under a fixed server root path, for adding, reading,
 * updating, deleting and locking entries of Values. The constructor opens the context through
 * getRepoCtx, which also sets the repository handle and full context name that deleteContext
 * relies on. Each method calls the shared context and sorts failures: connection failures are
 * always rethrown, while lock and other repository errors are logged, rethrown or turned into a
 * false result, depending on the method.
 */
package com.wm.app.b2b.util;

import com.wm.app.repo.Repository;
import com.wm.app.repo.RepositoryConnFailedException;
import com.wm.app.repo.RepositoryContext;
import com.wm.app.repo.RepositoryContextFactory;
import com.wm.app.repo.RepositoryException;
import com.wm.app.repo.RepositoryNoLockException;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

/**
 * Callers are expected to call close when done with the context.
 */
public class RepoHelper {
	RepositoryContext gCtx;
	Repository gRepo;
	String gCtxname;
	
	/**
	 * Prefixed to every context name passed to getRepoCtx.
	 */
	private final String ROOT_CTX="SYSTEM\\/SERVER\\/";;

	public RepoHelper( String ctxName ) throws RepositoryException
	{
		gCtx=getRepoCtx( ctxName );
	}
	
	/**
	 * Returns false without adding if the key already exists, and also when a repository error
	 * other than connection or lock failure is logged and swallowed, so false does not by itself
	 * mean the key exists.
	 */
	public boolean addToRepo( String key, Values value ) throws RepositoryException {
		boolean rc=false;
		try{
			if ( gCtx.containsKey( key ) )
			{
				rc=false;
			}
			else
			{
				rc=gCtx.add(key,value);
			}
		}catch (RepositoryConnFailedException e)
		{
			//is this correct ??
			throw e;
		}catch (RepositoryNoLockException e)
		{
			throw e;
		}catch (RepositoryException e)
		{
			JournalLogger.log(9998, 67, e);
		}
		return rc;
	
	}	

	/**
	 * Any failure while closing is logged and never reaches the caller.
	 */
	public void close()  
	{
		try {
			gCtx.close();
		}
		catch (Exception e)
		{
			JournalLogger.log(9998, 67, e);
		}
	
	}

	/**
	 * Unlike addToRepo, every repository error reaches the caller here; the general kind is logged
	 * first.
	 */
	public boolean containsKey(String key) throws RepositoryException 
	{
		try {
			return gCtx.containsKey(key);
		}catch (RepositoryConnFailedException e)
			{
				//is this correct ??
				throw e;
			}catch (RepositoryNoLockException e)
			{
				throw e;
			}catch (RepositoryException e)
			{
				JournalLogger.log(9998, 67, e);
				throw e;
			}
	}
	
	
	/**
	 * Deletes the whole context by the full name stored in getRepoCtx, not just one entry.
	 */
	public void deleteContext() throws RepositoryException {
		gRepo.deleteContext( gCtxname );

	
	}

	public boolean deleteFromRepo( String key ) throws RepositoryException {
		return deleteFromRepo( true, key );
	}
	
	public boolean deleteFromRepo(boolean lock, String key) throws RepositoryException {
		return deleteFromRepo( lock,  key,  -1 ) ;
	}
	
	
	/**
	 * The result comes straight from the context's remove; general repository errors are logged
	 * and reported as false.
	 */
	public boolean deleteFromRepo(boolean lock, String key, int wait) throws RepositoryException {
		boolean rc=false;
		try{
			rc=gCtx.remove(key);
		}catch (RepositoryConnFailedException e)
		{
			//is this correct ??
			throw e;
		}catch (RepositoryNoLockException e)
		{
			throw e;
		}catch (RepositoryException e)
		{
			JournalLogger.log(9998, 67, e);
		}
		return rc;
	}
	
	
	public RepositoryContext getCtx() {
		return gCtx;
	}
	
	
	/**
	 * Delegates with a fixed mode of 3 and a wait of -1.
	 */
	public Values getFromRepo( String key) throws RepositoryException {
			return getFromRepo( key, 3, -1 ) ;
	}

	/**
	 * All three exception kinds are rethrown unchanged, so no error is hidden here.
	 */
	public Values getFromRepo( String key, int mode, int wait) throws RepositoryException {
			Values v=null;
			try {v=gCtx.get( key, mode, wait);
				return v;
			} catch (RepositoryConnFailedException e)
			{
				//is this correct ??
				throw e;
			}catch (RepositoryNoLockException e)
			{
				//is this correct
				throw e;
			}catch (RepositoryException e)
			{
				throw e; 
			}
	}

		
	/**
	 * Builds the full name by appending ctxName to ROOT_CTX, so gCtxname always matches the opened
	 * context; any failure is logged and wrapped in a RepositoryException.
	 */
	protected RepositoryContext getRepoCtx( String ctxName ) throws RepositoryException {
		try {
			gCtx=RepositoryContextFactory.create(ROOT_CTX + ctxName);
			gRepo=Repository.getCurrent();
			gCtxname=ROOT_CTX+ctxName;
		}
		catch (Exception e) {
			JournalLogger.logDebugPlus(5,114,67,ctxName,e.getMessage());
			throw new RepositoryException(e);
		}
		return gCtx;
	}

	
	/**
	 * Lock and general repository errors are logged and reported as not locked (false); only
	 * connection failures propagate.
	 */
	public boolean isLocked( String key )throws RepositoryException {
			boolean rc=false;
			try
			{
				return gCtx.isEntryLocked(key);
			}catch (RepositoryConnFailedException e)
			{
				//is this correct ??
				throw e;
			}catch (RepositoryNoLockException e)
			{
				JournalLogger.log(9998, 67, e);
			}catch (RepositoryException e)
			{
				JournalLogger.log(9998, 67, e);
			}
			return rc;
	}

	/**
	 * Returns the context's own lock result, or false after logging a lock or general repository
	 * error.
	 */
	public boolean lockCtx( ) throws RepositoryException{
		boolean rc=false;
		try {
			return gCtx.lockContext( ) ;
		}
		catch (RepositoryConnFailedException e)
		{
			//is this correct ??
			throw e;
		}catch (RepositoryNoLockException e)
		{
			//some exeption thrown 
			JournalLogger.log(9998, 67, e);
		}catch (RepositoryException e)
		{
			JournalLogger.log(9998, 67, e);
		}
		return rc;

	}

	/**
	 * A lock exception is ignored, so this returns normally even if the entry could not be locked.
	 */
	public void lockEntry( String key ) throws RepositoryException {
		try {
			gCtx.lockEntry(key, 3, -1);
		}
		catch (RepositoryConnFailedException e)
		{
			//is this correct ??
			throw e;
		}catch (RepositoryNoLockException e)
		{
			//already locked 
		}catch (RepositoryException e)
		{
			JournalLogger.log(9998, 67, e);
			throw e;
		}
		
	}
	public void putInRepo(boolean lockFirst , String key, Values value) throws RepositoryException {
		try {
			// Locks, waiting 60000, when lockFirst is true or the entry is not yet locked; with
			// lockFirst false and the entry already locked, the put proceeds without a new lock.
			if (lockFirst || !gCtx.isEntryLocked(key)) {
				gCtx.lockEntry(key, 3, 60000 );
			}
			gCtx.put(key,value);
		}
		catch (RepositoryConnFailedException e)
		{
			//is this correct ??
			throw e;
		}catch (RepositoryNoLockException e)
		{
			//is this correct ??
			throw e;
		}catch (RepositoryException e)
		{
			JournalLogger.log(9998, 67, e);
			throw e;
		}
		
	}

	/**
	 * An unlock on a context that is not locked is ignored; other repository errors are logged and
	 * rethrown.
	 */
	public void unlockCtx( ) throws RepositoryException {
		try {
			gCtx.unlockContext( )  ;
		}
		catch (RepositoryConnFailedException e)
		{
			//is this correct ??
			throw e;
		} 
		catch (RepositoryNoLockException e)
		{
			// not locked
		}catch (RepositoryException e)
		{
			JournalLogger.log(9998, 67, e);
			throw e;
		}
	}
	
	/**
	 * Same handling as unlockCtx, applied to a single entry.
	 */
	public void unlockEntry( String key ) throws RepositoryException {
		try {
			gCtx.unlockEntry(key);
		}
		catch (RepositoryConnFailedException e)
		{
			//is this correct ??
			throw e;
		} 
		catch (RepositoryNoLockException e)
		{
			// not locked
		}catch (RepositoryException e)
		{
			JournalLogger.log(9998, 67, e);
			throw e;
		}
	}
		
	/**
	 * Updates an existing entry; every repository error reaches the caller, the general kind after
	 * logging.
	 */
	public void updateInRepo( String key, Values value) throws RepositoryException {
		try {
			gCtx.update(key,value);
		}
		catch (RepositoryConnFailedException e)
		{
			//is this correct ??
			throw e;
		}catch (RepositoryNoLockException e)
		{
			//is this correct
			throw e;
		}catch (RepositoryException e)
		{
			JournalLogger.log(9998, 67, e);
			throw e;
		}
	}

}
