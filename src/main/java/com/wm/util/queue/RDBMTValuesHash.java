/*
 * Gives a multi-threaded, transaction-aware view of a database-backed Values store by borrowing a
 * pooled store for each call and returning it in a finally block. The Hashtable gLockedEntries is
 * shared by all callers and records a mode and a lock stamp for each key and context pair; the
 * stamp is read from the stored value's "VALUELOCK" field. get() creates these records,
 * lockEntry() and unlockEntry() change their mode, and put(), update() and remove() consult them.
 * A recorded entry must be in mode 2 or 3 before it can be written, and the write passes the stamp
 * to the store. Without a record, an existing key is refused and a new key is added. Whole-hash
 * locking is not done here.
 */
package com.wm.util.queue;

import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.queue.resources.ValuesHashExceptionBundle;
import com.wm.util.queue.resources.ValuesHashNoLockExceptionBundle;

import java.util.Enumeration;
import java.util.Hashtable;

//--------------------------------------------------------------------------------
public class RDBMTValuesHash implements MTValuesHash
{
  //--------------------------------------------------------------------------------
  // Table of the entries known to this hash, keyed by key and transaction
  // context. Entries are added on get() and lockEntry() and removed on put()
  // and remove().
  Hashtable gLockedEntries = new Hashtable(25);
  /**
   * Starts at 1; setValuesHashState only accepts 1 or 0, and getValuesHashState is the only
   * reader.
   */
  int gState = 1;
  /**
   * Returned by getKey() when not null; the one-argument constructor leaves it null, so getKey()
   * falls back to the store's string form.
   */
  String gKey;
  /**
   * Created once in the constructor and shared by every operation; all store access goes through
   * allocPooledRDBVH().
   */
  RDBVHPool gPool;

  //--------------------------------------------------------------------------------
  RDBMTValuesHash(String valuesHashName)
    throws ValuesHashException
  {
    this(valuesHashName, null);
  }

  //--------------------------------------------------------------------------------
  RDBMTValuesHash(String valuesHashName, String key)
    throws ValuesHashException
  {
    gKey = key;
    try {
      // A non-numeric setting throws NumberFormatException here, which the catch below wraps; the
      // parsed number is passed as both size arguments of the pool.
      int maxpool = Integer.parseInt(Config.getProperty("3", "watt.repo.rdbvhPool"));
      gPool = new RDBVHPool(maxpool, maxpool, "RDBValuesHash Pool", valuesHashName);
    } catch (Exception e) {
      // Any failure, whether parsing or pool construction, reaches the caller as a
      // ValuesHashException that keeps the cause.
      throw new ValuesHashException(e);  
    }  
  }

  //--------------------------------------------------------------------------------
  // Add a single value.
  public boolean add(MTTxContext txc, String key, Values value)
    throws ValuesHashException 
  {
    RDBVHPooledObj pooledVH = null;
    try {
      // If allocation throws, pooledVH stays null and the release in finally does nothing, because
      // releasePooledRDBVH skips null.
      pooledVH = allocPooledRDBVH();
      return pooledVH.getRdbVH().add(key, value);
    } finally {
      releasePooledRDBVH(pooledVH);
    }
  }

  //--------------------------------------------------------------------------------
  RDBVHPooledObj allocPooledRDBVH()
    throws ValuesHashException
  {
    RDBVHPooledObj pooledStore = null;
  
    // The pool may hand out null, or an object whose store could not be created; both are refused
    // below.
    pooledStore = (RDBVHPooledObj) gPool.allocate();
    if( (pooledStore != null) && (pooledStore.getRdbVH() != null) )
    {
      return pooledStore;
    }
    // The unusable object goes back to the pool before the failure is reported, so it is not kept
    // outside the pool.
    releasePooledRDBVH(pooledStore);

    throw new ValuesHashException(  // $JL-EXC$
              ValuesHashExceptionBundle.class,
              ValuesHashExceptionBundle.VH_COULDNOT_OBTAIN_POOLCON, "");
  }

  //--------------------------------------------------------------------------------
  public boolean containsKey(MTTxContext txc, String key)
    throws ValuesHashException 
  {
    RDBVHPooledObj pooledVH = null; 
    try {
      pooledVH = allocPooledRDBVH();
      // Existence is tested with a full read; unlike get(txc, key), no entry is recorded in
      // gLockedEntries.
      Values val = pooledVH.getRdbVH().get(key);
      return (val != null);
    } finally {
      releasePooledRDBVH(pooledVH);
    }
  }
  
  //--------------------------------------------------------------------------------
  // Returns the values of the underlying store.
  public Enumeration elements(MTTxContext txc)
    throws ValuesHashException 
  {
    RDBVHPooledObj pooledVH = null;
    try {
      pooledVH = allocPooledRDBVH();
      return pooledVH.getRdbVH().elements();
    } finally {
      releasePooledRDBVH(pooledVH);
    }
  }

  //--------------------------------------------------------------------------------
  public Values get(MTTxContext txc, String key)
    throws ValuesHashException
  {
    // Mode 1 is also the mode unlockEntry() sets, so a plain get() never counts as locked for
    // isEntryLocked(), put() or update().
    return get(txc, key, 1);
  }

  //--------------------------------------------------------------------------------
  public Values get(MTTxContext txc, String key, int mode)
    throws ValuesHashException
  {
    // The wait value -1 is passed on, but the four-argument get() does not use it.
    return get(txc, key, mode, -1);
  }

  //--------------------------------------------------------------------------------
  public Values get(MTTxContext txc, String key, int mode, int wait)
    throws ValuesHashException
  {
    // Allocation happens outside the try, so if it fails the exception leaves directly and there
    // is nothing to release.
    RDBVHPooledObj pooledVH = allocPooledRDBVH();
    
    Values v = null;
    Values ret = null;
    
    try {
      v = pooledVH.getRdbVH().get(key);
      // ret and v are the same object, so removing VALUELOCK from ret below also removes it from
      // v; the stamp is read before that removal.
      ret = v;
    } finally {
      releasePooledRDBVH(pooledVH);
    }
    if(v == null) {
      return null;
    }

    // Get the lockstamp from the values and create a new entry for the 
    // locked entries table. The ID for the entry is a combination of
    // the key and the transaction context. 
    String lockStamp = v.getString("VALUELOCK");
    // The stamp is stripped from the returned Values and is then kept only in the Entry.
    ret.remove("VALUELOCK");
    
    synchronized(gLockedEntries) {
      // A repeated get() with the same key and context builds the same id, so Hashtable.put
      // replaces the earlier Entry and resets its mode and stamp.
      Entry e = new Entry(txc, key, mode, lockStamp);
      gLockedEntries.put(e.getId(), e);
    }
    return ret;
  }

  //--------------------------------------------------------------------------------
  public String getKey(MTTxContext txc)
  {
    // Without a key, the string form of the underlying store is returned.
    if(gKey == null) {
      RDBVHPooledObj pooledVH = null;
      try {
        pooledVH = allocPooledRDBVH();
      }
      catch(ValuesHashException e) {
        // getKey() declares no checked exception, so an allocation failure is reported as null
        // rather than thrown.
        return null;
      }
      String path = null;
      try {
        path = pooledVH.getRdbVH().toString();
      }
      finally {
        try {
          releasePooledRDBVH(pooledVH);
        }
        catch(Exception e) {
          // releasePooledRDBVH throws a checked ValuesHashException, which getKey() cannot
          // declare, so it is turned into an unchecked exception.
          throw new RuntimeException("Failed to release pooled RDBValuesHash object");
        }
      }
      return path;
    }
    return gKey;
  }

  //--------------------------------------------------------------------------------
  public int getValuesHashState(MTTxContext txc)
    throws ValuesHashException
  {
    return gState;
  }

  //--------------------------------------------------------------------------------
  public boolean isEntryLocked(MTTxContext txc, String key)
    throws ValuesHashException
  {
    synchronized(gLockedEntries) {
      Entry entry = (Entry) gLockedEntries.get(Entry.getId(key, txc));
      // Only mode 3 counts as locked; an entry in mode 2 can still be written by put() but is
      // reported here as unlocked.
      if((entry != null) && (entry.gMode == 3)) {
        return true;
      }
      return false;
    }
  }

  //--------------------------------------------------------------------------------
  public boolean isValuesHashLocked(MTTxContext txc)
    throws ValuesHashException
  {
    // No hash-wide lock is kept, so this always reports false.
    return false;
  }

  //--------------------------------------------------------------------------------
  public Enumeration keys(MTTxContext txc)
    throws ValuesHashException 
  {
    RDBVHPooledObj pooledVH = null;
    try {
      pooledVH = allocPooledRDBVH();
      return pooledVH.getRdbVH().keys();
    } finally {
      releasePooledRDBVH(pooledVH);
    }
  }

  //--------------------------------------------------------------------------------
  public boolean lockEntry(MTTxContext txc, String key, int mode, int wait)
    throws ValuesHashException
  {
    synchronized(gLockedEntries) {
      // lockEntry never blocks, never checks the store and ignores wait, so it always succeeds.
      Entry entry = (Entry) gLockedEntries.get(Entry.getId(key, txc));
      if(entry == null) {
        // Without an earlier get(), the entry has a null stamp. For example, lockEntry(txc, "k",
        // 3, -1) followed by put(txc, "k", v) calls the store's put("k", v, null).
        entry = new Entry(txc, key, mode, null);
        gLockedEntries.put(entry.getId(), entry);
      }
      else {
        entry.gMode = mode;
      }
      return true;
    }
  }

  //--------------------------------------------------------------------------------
  public boolean lockValuesHash(MTTxContext txc)
    throws ValuesHashException
  {
    return false;
  }

  //--------------------------------------------------------------------------------
  // If the MTTxContext was associated with a get() or lockEntry() then the lock
  // stamp will be retrieved from the gLockedEntries Hashtable and used to
  // validate the put.  
  public void put(MTTxContext txc, String key, Values value)
    throws ValuesHashException 
  {
    // The whole method holds the table's monitor, so writes through put, update and remove on this
    // object are serialized; the nested get() re-enters that monitor, which Java allows for the
    // thread that holds it.
    synchronized(gLockedEntries) {
      Entry entry = (Entry) gLockedEntries.get(Entry.getId(key, txc));
      if(entry != null) {
        RDBVHPooledObj pooledVH = null;
        try {
          // An entry left by a plain get() has mode 1 and is refused. Because this throw comes
          // before the inner try, that entry stays in the table.
          if((entry.gMode != 3) && (entry.gMode != 2)) {
            throw new ValuesHashNoLockException( // $JL-EXC$
              ValuesHashNoLockExceptionBundle.class,
              ValuesHashNoLockExceptionBundle.VH_ENTRY_NOT_LOCKED, "");
          }
          try {
            pooledVH = allocPooledRDBVH();
            pooledVH.getRdbVH().put(key, value, entry.gLockStamp);
          } finally {
            // The entry is dropped whether or not the store write succeeds, so a retry needs a
            // fresh get() or lockEntry().
            gLockedEntries.remove(entry.getId());
            releasePooledRDBVH(pooledVH);
          }
          return;
        }
        catch(ValuesHashException vhe) {
          // ValuesHashException, including the no-lock subtype, is rethrown unchanged; any other
          // Throwable becomes a ValuesHashException that keeps only its message.
          throw vhe;
        }
        catch(Throwable t) {
          throw new ValuesHashException(t.getMessage());
        }
      }
      // See if there's an entry in the hash for the given key. If so, the caller
      // should have locked it prior to calling put().
      Values getVal = get(txc, key);
      // The get() just made records a mode-1 entry for an existing key. A later lockEntry() in
      // mode 2 or 3 therefore reuses that stamp on the next put().
      if(getVal != null) {
        throw new ValuesHashNoLockException( // $JL-EXC$
                ValuesHashNoLockExceptionBundle.class,
                ValuesHashNoLockExceptionBundle.VH_ENTRY_NOT_LOCKED, "");
      }
      // A false result from the store's add is reported as a failed put.
      if(add(txc, key, value) == false) {
        throw new ValuesHashException( // $JL-EXC$
                ValuesHashExceptionBundle.class,
                ValuesHashExceptionBundle.VH_PUT_FAILED, "");
      }
    }
  }

  void releasePooledRDBVH(RDBVHPooledObj pooledStore)
    throws ValuesHashException
  {
    try {
      // A null object is skipped, so callers can release in finally even when allocation failed;
      // any error from poolReturn is wrapped.
      if( pooledStore != null )
        pooledStore.poolReturn();
    } catch (Exception e) {
      throw new ValuesHashException(e);  
    }
  }

  //--------------------------------------------------------------------------------
  // Removes the entry from the store, using its lock stamp if the entry is
  // known to this hash.
  public boolean remove(MTTxContext txc, String key)
    throws ValuesHashException 
  {
    synchronized(gLockedEntries) {
      boolean ret = false;
      // This allocation is outside the try, so if it fails the table is left untouched.
      RDBVHPooledObj pooledVH = allocPooledRDBVH();
      try {
        Entry entry = (Entry)gLockedEntries.get(Entry.getId(key, txc));
        if(entry != null) {
          // lockEntry() always returns true, so this raises the entry to mode 3 instead of
          // throwing.
          if((entry.gMode != 3) && 
             (lockEntry(txc, key, 3, -1) == false)) {
            throw new ValuesHashNoLockException( // $JL-EXC$
                  ValuesHashNoLockExceptionBundle.class,
                  ValuesHashNoLockExceptionBundle.VH_ENTRY_NOT_LOCKED, "");
          }
          // A recorded entry is removed with its stamp; a key unknown to this hash is removed
          // below without one.
          ret = pooledVH.getRdbVH().remove(key, entry.gLockStamp);
        }
        else {
          ret = pooledVH.getRdbVH().remove(key);
        }
      }
      catch(Throwable t) {
        // Unlike put(), every Throwable here, ValuesHashException included, is rewrapped with its
        // message only.
        throw new ValuesHashException(t.getMessage());
      }
      finally {
        // The entry is dropped on success and on failure alike.
        gLockedEntries.remove(Entry.getId(key, txc));
        releasePooledRDBVH(pooledVH);
      } 
      return ret;
    }
  }

  //--------------------------------------------------------------------------------
  public void setValuesHashState(MTTxContext txc, int state)
    throws ValuesHashException 
  {
    // Any value other than 1 or 0 is ignored without an error.
    if((state == 1) || (state == 0)) {
      gState = state;
    }
  }

  //--------------------------------------------------------------------------------
  public void unlockEntry(MTTxContext txc, String key)
    throws ValuesHashException 
  {
    // Find the entry in the Locked Entries table.
    // If it is found, unlock it by resetting its mode.
    synchronized(gLockedEntries) {
      Entry entry = (Entry) gLockedEntries.get(Entry.getId(key, txc));
      if(entry != null) {
        // Mode 1 keeps the stamp; a put() or update() after this throws a no-lock exception until
        // the entry is locked again.
        entry.gMode = 1;
      }
    }
  }

  //--------------------------------------------------------------------------------
  public void unlockValuesHash(MTTxContext txc)
    throws ValuesHashException 
  {
  }

  //--------------------------------------------------------------------------------
  public void update(MTTxContext txc, String key, Values value)
    throws ValuesHashException 
  {
    // Follows the same rules as put(), but a successful write leaves the entry in the table, so
    // repeated updates reuse the same stamp.
    synchronized(gLockedEntries) {
      Entry entry = (Entry) gLockedEntries.get(Entry.getId(key, txc));
      if(entry != null) {
        RDBVHPooledObj pooledVH = null;
        try {
          if((entry.gMode != 3) && (entry.gMode != 2)) {
            throw new ValuesHashNoLockException( // $JL-EXC$
              ValuesHashNoLockExceptionBundle.class,
              ValuesHashNoLockExceptionBundle.VH_ENTRY_NOT_LOCKED, "");
          }
          try {
            pooledVH = allocPooledRDBVH();
            pooledVH.getRdbVH().put(key, value, entry.gLockStamp);
          } finally {
            releasePooledRDBVH(pooledVH);
          }
          return;
        }
        catch(ValuesHashException vhe) {
          throw vhe;
        }
        catch(Throwable t) {
          throw new ValuesHashException(t.getMessage());
        }
      }
      // See if there's an entry in the hash for the given key. If so, the caller
      // should have locked it prior to calling update().
      Values getVal = get(txc, key);
      if(getVal != null) {
        throw new ValuesHashNoLockException( // $JL-EXC$
                ValuesHashNoLockExceptionBundle.class,
                ValuesHashNoLockExceptionBundle.VH_ENTRY_NOT_LOCKED, "");
      }
      if(add(txc, key, value) == false) {
        throw new ValuesHashException( // $JL-EXC$
                ValuesHashExceptionBundle.class,
                ValuesHashExceptionBundle.VH_PUT_FAILED, "");
      }
    }
  }
}
