/*
 * Adapts one MTValuesHash store to the repository context API. Each method creates a fresh
 * MTLocalTxContext, forwards the call to the store, and wraps ValuesHashException in
 * RepositoryException. In get, put and update, ValuesHashNoLockException becomes
 * RepositoryNoLockException instead. The data methods throw when the store is null, while the
 * lock, state and key methods call the store directly. Entry locks and the whole-store lock are
 * both delegated to the store, and LocalRepository holds the store lock while deleting a context.
 */
package com.wm.app.repo;

import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.queue.MTLocalTxContext;
import com.wm.util.queue.MTTxContext;
import com.wm.util.queue.MTValuesHash;
import com.wm.util.queue.ValuesHashException;
import com.wm.util.queue.ValuesHashNoLockException;

import java.util.Enumeration;

public class LocalRepositoryContext extends RepositoryContextBase {

   /**
    * Handed in by LocalRepository after it has checked that the store exists or has created it.
    */
   private MTValuesHash _context = null;
   private String       _key     = null;

   public LocalRepositoryContext(String key, MTValuesHash context) {
      _context = context;
      _key = key;
   }

   /**
    * Returns whatever the store's add reports; the store decides what an existing key means.
    */
   public boolean add(String key, Values value) throws RepositoryException {
      boolean rc = false;
	  // A new transaction context per call means this wrapper keeps no transaction state between
	  // calls.
	  MTTxContext id = new MTLocalTxContext();
                                            
      if (JournalLogger.isLogEnabledDebugPlus(5, 60, 67)) {
    	String s = "null";

    	if(value != null) s = value.toString();
	    JournalLogger.logDebugPlus(5, 60, 67, key, s);
      }                                      

      if(_context != null) {
        try {
    	  rc = _context.add(id, key, value);
	    }
	    catch (ValuesHashException e) {
	        throw new RepositoryException(e);
	    }
      } else {
    	throw new RepositoryException("No Repository context object");
      }
      
      if (JournalLogger.isLogEnabledDebugPlus(5, 61, 67))
    	JournalLogger.logDebugPlus(5, 61, 67, key);

      return rc;
   }

   public boolean containsKey(String key) throws RepositoryException {
	  MTTxContext id = new MTLocalTxContext();
	  boolean rc = true;
                                           
      if (JournalLogger.isLogEnabledDebugPlus(5, 66, 67))
       JournalLogger.logDebugPlus(5, 66, 67, key);

      if(_context != null) {
        try {
          rc = _context.containsKey(id, key);
        }
        catch (ValuesHashException e) {
          throw new RepositoryException(e);
        }
      } else {
       throw new RepositoryException("No Repository context object");
      }
      
      if (JournalLogger.isLogEnabledDebugPlus(5, 67, 67))
       JournalLogger.logDebugPlus(5, 67, 67, key);

     return(rc);
   }

   /**
    * Synchronized on this wrapper; the enumeration comes from the store and is not copied here.
    */
   public synchronized Enumeration elements() throws RepositoryException {
     Enumeration enumeration = null;
     MTTxContext id = new MTLocalTxContext();

     if(_context != null) {
        try {
          enumeration = _context.elements(id);
        }
        catch (ValuesHashException e) {
          enumeration = null;
          throw new RepositoryException(e);
        }
      } else {
       throw new RepositoryException("No Repository context object");
      }

     return(enumeration);
    }


   /**
    * Same as get(key, 1, -1): mode 1 with a wait of -1.
    */
   public Values get(String key) throws RepositoryException {
      return get(key, 1, -1);
   }

   /**
    * Keeps the caller's mode and uses a wait of -1.
    */
   public Values get(String key, int mode) throws RepositoryException {
      return get(key, mode, -1);
   }

   /**
    * mode and wait reach the store unchanged. A missing entry lock surfaces as
    * RepositoryNoLockException, which callers can catch apart from other failures.
    */
   public Values get(String key, int mode, int wait) throws RepositoryException {

	  Values v = null;
	  MTTxContext id = new MTLocalTxContext();
                                           
      if (JournalLogger.isLogEnabledDebugPlus(5, 57, 67)) {
    	JournalLogger.logDebugPlus(5, 57, 67, key, (new Integer(mode)).toString());
      }                                      

      if(_context != null) {
        try {
		  v = _context.get(id, key, mode, wait);
          if (JournalLogger.isLogEnabledDebugPlus(5, 58, 67)) {
			String s = "null";
			 if (v != null) s = v.toString();
			   JournalLogger.logDebugPlus(5, 58, 67, key, s);
		  }
		}
	    catch (ValuesHashNoLockException e) {
	      throw new RepositoryNoLockException(e);
	    }
	    catch (ValuesHashException e) {
	      throw new RepositoryException(e);
	    }
      } else {
    	throw new RepositoryException("No Repository context object");
      }
      
      if (JournalLogger.isLogEnabledDebugPlus(5, 59, 67)) {
		String s = "null";
        if (v != null) s = v.toString();
    	JournalLogger.logDebugPlus(5, 59, 67, key, s);
      }
 
      return(v);

   }


   /**
    * LocalRepository sets this state to 0 when it deletes the context.
    */
   public int getContextState() throws RepositoryException {
      int state = 0;
      try {
        state = _context.getValuesHashState(new MTLocalTxContext());
      }
      catch (ValuesHashException e) {
        throw new RepositoryException(e);
      }
      return state;
   }

   /**
    * Reads the key from the store itself, not from the _key field given to the constructor.
    */
   public String getKey() throws RepositoryException {
      MTTxContext id = new MTLocalTxContext();
      return(_context.getKey(id));
   }

   public boolean isContextLocked() throws RepositoryException {

      MTTxContext id = new MTLocalTxContext();
      boolean rc = false;

      try {
        rc = _context.isValuesHashLocked(id);
      }
      catch (ValuesHashException e) {
        throw new RepositoryException(e);
      }

      return (rc);
   }

   /**
    * Reports the lock state of a single entry; that is separate from the whole-store lock checked
    * by isContextLocked.
    */
   public boolean isEntryLocked(String key) throws RepositoryException {

      MTTxContext id = new MTLocalTxContext();
      boolean rc = false;

      try {
        rc = _context.isEntryLocked(id, key);
      }
      catch (ValuesHashException e) {
        throw new RepositoryException(e);
      }

      return (rc);
   }

   /**
    * Synchronized on this wrapper, like elements.
    */
   public synchronized Enumeration keys() throws RepositoryException {

      Enumeration enumeration = null;
      MTTxContext id = new MTLocalTxContext();

      if(_context != null) {
        try {
          enumeration = _context.keys(id);
        }
        catch (ValuesHashException e) {
            enumeration = null;
            throw new RepositoryException(e);
        }
      } else {
        throw new RepositoryException("No Repository context object");
      }

      return (enumeration);
   }

   /**
    * Returns the store's result, so a false return reports that the lock was not obtained here.
    */
   public boolean lockContext() throws RepositoryException{
      boolean rc = false;
      try {
        rc = _context.lockValuesHash(new MTLocalTxContext());
      }
      catch (ValuesHashException e) {
        throw new RepositoryException(e);
      }
      return(rc);
   }

   /**
    * mode and wait are passed to the store unchanged; callers release the lock with unlockEntry.
    */
   public boolean lockEntry(String key, int mode, int wait) throws RepositoryException{
      MTTxContext id = new MTLocalTxContext();
      boolean rc = false;
      try {
        rc = _context.lockEntry(id, key, mode, wait);
      }
      catch (ValuesHashException e) {
        throw new RepositoryException(e);
      }
      return (rc);
   }

   /**
    * No result is returned, so failures show up only as exceptions, with a missing lock raised as
    * RepositoryNoLockException.
    */
   public void put(String key, Values value) throws RepositoryException {
	  MTTxContext id = new MTLocalTxContext();
                                           
	  if (JournalLogger.isLogEnabledDebugPlus(5, 62, 67)) {
		 String s = "null";

	     if(value != null) s = value.toString();
		   JournalLogger.logDebugPlus(5, 62, 67, key, s);
	  }                                      

      if(_context != null) {
        try {
          _context.put(id, key, value);
        }
        catch (ValuesHashNoLockException e) {
			throw new RepositoryNoLockException(e);
		}
		catch (ValuesHashException e) {
		    throw new RepositoryException(e);
		}
      } else {
    	throw new RepositoryException("No Repository context object");
      }
      
      if (JournalLogger.isLogEnabledDebugPlus(5, 63, 67))
        JournalLogger.logDebugPlus(5, 63, 67, key);

   }

   /**
    * Returns the store's result, which is also written to the trace.
    */
   public boolean remove(String key) throws RepositoryException {
	  boolean rc = false;
	  MTTxContext id = new MTLocalTxContext();
                                           
      if (JournalLogger.isLogEnabledDebugPlus(5, 64, 67))
        JournalLogger.logDebugPlus(5, 64, 67, key);

      if(_context != null) {
        try {
          rc = _context.remove(id, key);
        }
	    catch (ValuesHashException e) {
	      throw new RepositoryException(e);
	    }
      } else {
    	throw new RepositoryException("No Repository context object");
      }
      
      if (JournalLogger.isLogEnabledDebugPlus(5, 65, 67))
    	JournalLogger.logDebugPlus(5, 65, 67, key, (new Boolean(rc)).toString());

      return(rc);
   }

   /**
    * Used with state 0 by both deleteContext variants in LocalRepository, while the context lock
    * is held.
    */
   public void setContextState(int state) throws RepositoryException {
      try {
        _context.setValuesHashState(new MTLocalTxContext(), state);
      }
      catch (ValuesHashException e) {
        throw new RepositoryException(e);
      }
   }

   /**
    * In LocalRepository, each unlockContext call follows a lockContext on the same context.
    */
   public void unlockContext() throws RepositoryException{
      try {
        _context.unlockValuesHash(new MTLocalTxContext());
      }
      catch (ValuesHashException e) {
        throw new RepositoryException(e);
      }
   }

   public void unlockEntry(String key) throws RepositoryException{
      MTTxContext id = new MTLocalTxContext();

      try {
        _context.unlockEntry(id, key);
      }
      catch (ValuesHashException e) {
        throw new RepositoryException(e);
      }
   }

   /**
    * Mirrors put, and uses the same trace points, but calls the store's update.
    */
   public void update(String key, Values value) throws RepositoryException {
	  MTTxContext id = new MTLocalTxContext();
                                           
	  if (JournalLogger.isLogEnabledDebugPlus(5, 62, 67)) {
		 String s = "null";

	     if(value != null) s = value.toString();
		   JournalLogger.logDebugPlus(5, 62, 67, key, s);
	  }                                      

      if(_context != null) {
        try {
          _context.update(id, key, value);
        }
        catch (ValuesHashNoLockException e) {
			throw new RepositoryNoLockException(e);
		}
		catch (ValuesHashException e) {
		    throw new RepositoryException(e);
		}
      } else {
    	throw new RepositoryException("No Repository context object");
      }
      
      if (JournalLogger.isLogEnabledDebugPlus(5, 63, 67))
        JournalLogger.logDebugPlus(5, 63, 67, key);

   }
}
