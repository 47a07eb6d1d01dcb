package com.wm.util.queue;

import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.RPCBinCoder2;
import com.wm.util.queue.resources.ValuesHashExceptionBundle;
import com.wm.util.queue.resources.ValuesHashNoLockExceptionBundle;
import com.wm.util.synch.LatchedSemaphore;
import com.wm.util.synch.WmMutex;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Wraps a ValuesHash with two lock levels. One MTTxContext can own the whole hash through
 * _contextLock and _contextOwner. Each key can also carry a mode lock held in an RCEntry.
 * _contextMutex guards the shared fields and is always taken before an entry's mutex.
 */
public class FSMTValuesHash implements MTValuesHash {
	protected ValuesHash _context = null;
	private String _key = null;
	/**
	 * The default -1 keeps indefinite requests untimed. A positive value turns a -1 request into a
	 * timed wait of that many milliseconds, and 0 turns it into no wait.
	 */
	private int _indefLockWait = -1;
	/**
	 * Maps key to RCEntry for keys currently in use. Reads and changes happen under _contextMutex,
	 * except the enumeration in releaseExpiredLocks.
	 */
	private Hashtable _activeEntry = new Hashtable();
	private LatchedSemaphore _contextLock = null;
	private WmMutex _contextMutex = null;
	private MTTxContext _contextOwner = null;
	/**
	 * 1 is normal and 0 is deleted; only these two are ever stored.
	 */
	private int _state = 0; // valueshash object state
	private RPCBinCoder2 _coder = new RPCBinCoder2();

	private FSMTValuesHash(File root, String filename, String key) throws ValuesHashException {
		try {
			_context = FSValuesHash.create(root, filename);			
			_key = key;
			// The latch is created signaled, so no context owns the whole hash at first.
			_contextLock = new LatchedSemaphore(true);
			_contextMutex = new WmMutex();
			_state = 1;
		} catch (IOException ie) {
			throw new ValuesHashException(ie.getMessage());
		}
	}
	
	/**
	 * This leaves _context null, so every operation that checks it throws VH_NO_VHOBJ until
	 * _context is assigned.
	 */
	protected FSMTValuesHash(String store, String key) throws ValuesHashException {
		_key = key;
		_contextLock = new LatchedSemaphore(true);
		_contextMutex = new WmMutex();
		_state = 1;		
	}
    
  /**
   * Description:<p>
   * Adds an association to the values hash using the key supplied.
   *
   */
	public boolean add(MTTxContext id, String key, Values value) throws ValuesHashException {
    boolean rc = false;
    RCEntry	activeEntry = null;

    if (JournalLogger.isLogEnabledDebugPlus(5, 13, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[3];
      o[0] = id.toString();
      o[1] = key;
      if (value != null)
        o[2] = value.toString();
      else
        o[2] = "null";
      JournalLogger.logDebugPlus(5, 13, JournalLogger.FAC_VALHSH, o);
    }

		if (_context == null)
			throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_NO_VHOBJ, "");

		
		try {
			checkContextOwner(id);
			_contextMutex.lock();
      checkContextState(id);

      rc = _context.add(key,value);
      if (rc) {
        // add the new entry to the list of active entries
        activeEntry = new RCEntry(id,1);
        // The key is registered at mode 1 with id as owner, so it counts as active with no update
        // lock held. Any entry already present for the key is replaced.
        _activeEntry.put(key,activeEntry);        
      }
		} catch (ValuesHashException vhe) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
			throw vhe;
		} catch (Exception e) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
			throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
      throw ooeme;
    }

    if (JournalLogger.isLogEnabledDebugPlus(5, 14, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[2];
      o[0] = id.toString();
      o[1] = key;
      JournalLogger.logDebugPlus(5, 14, JournalLogger.FAC_VALHSH, o);
    }

    // free lock acquired
    releaseAllLocks(id,null);
		return rc;
	}
    
  /**
   * Description:<p>
   * Waits until the values hash is not locked by another context owner.
   */
	private void checkContextOwner(MTTxContext id) throws InterruptedException {
		// if value hash has a locked owner and the owner
		// is not the same as current dont return until
		// lock has been released by the owner
		_contextMutex.lock();
		// This only waits while a different context owns the hash, and returns once the latch is
		// posted without taking ownership. lockValuesHash loops to compete for ownership after
		// this returns.
		if (_contextOwner != null && !_contextOwner.equals(id)) {
      _contextMutex.unlock();
			_contextLock.semWait();
		} else {
      _contextMutex.unlock();
    }
	}

  /**
   * Description:<p>
   *  Verifies that the state is not deleted (0). Releases the context
   *  mutex before throwing.
   *
   */
	private void checkContextState(MTTxContext id) throws ValuesHashException {
		// called when holding the context mutex
		if (getValuesHashState(id) == 0) {
    	_contextMutex.unlock();
			throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_VH_DELETED, "");
    }
	}

  /**
   * Description:<p>
   * Persists and closes the values hash object
   * 
   */
	public void close() throws IOException {
		_context.close();
	}
    
  /**
   * Description:<p>
   * Returns a true reference if the key being looked for is associated with
   * this value hash object
   * 
   */
	public boolean containsKey(MTTxContext id, String key) throws ValuesHashException {
		Values v = null;
    RCEntry activeEntry = null;
    boolean rc = true;
    if (JournalLogger.isLogEnabledDebugPlus(5, 19, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[2];
      o[0] = id.toString();
      o[1] = key;
      JournalLogger.logDebugPlus(5, 19, JournalLogger.FAC_VALHSH, o);
    }

		if (_context == null)
			throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_NO_VHOBJ, "");
		
		
		try {
			checkContextOwner(id);
			_contextMutex.lock();
			checkContextState(id);

      // A key with an active entry counts as present without reading the store.
      activeEntry = (RCEntry)_activeEntry.get(key);

      if (activeEntry == null) {
        // release the mutex while we load the entry from store
        _contextMutex.unlock();
        // The nested get takes a mode 1 lock and leaves the key active when a value exists. It
        // also ends in releaseAllLocks, giving up any whole-hash ownership id held.
        v = get(id, key);
        _contextMutex.lock();
        checkContextState(id);
        if (v == null)
          rc = false;
      }
		} catch (InterruptedException ie) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
			throw new ValuesHashException(ie);
		} catch (ValuesHashException vhe) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
			throw vhe;
		} catch (Exception e) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
			throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
      throw ooeme;
    }

    if (JournalLogger.isLogEnabledDebugPlus(5, 20, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[3];
      o[0] = id.toString();
      o[1] = key;
      if (v!=null)
        o[2] = v.toString();
      else
        o[2] = "null";
      JournalLogger.logDebugPlus(5, 20, JournalLogger.FAC_VALHSH, o);
    }

    // free lock acquired
    releaseAllLocks(id,null);
		return rc;
	}
    
  /**
   * Description:<p>
   * Obtains a values hash object restricted to the MT tx infrastructure
   * 
   */
	public static FSMTValuesHash create(File root, String filename, String key) throws ValuesHashException {
			return new FSMTValuesHash(root, filename, key);
	}

  /**
   * Description:<p>
   * Obtains a values hash object restricted to the MT tx infrastructure
   * 
   */
	public static FSMTValuesHash create(String filename, String key) throws ValuesHashException {
			return new FSMTValuesHash(null, filename, key);
	}
    
  /**
   * Description:<p>
   * Returns an enumeration of values for all keys in the
   * associated values hash.
   * 
   */
	public Enumeration elements(MTTxContext id) throws ValuesHashException {
    Enumeration enumeration = null;

		if (_context == null)
			throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_NO_VHOBJ, "");
		
		
		try {
			checkContextOwner(id);
			_contextMutex.lock();
			checkContextState(id);

      enumeration = _context.elements();
		} catch (ValuesHashException vhe) {
      enumeration = null;
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
			throw vhe;
		} catch (Exception e) {
      enumeration = null;
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
			throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      enumeration = null;
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
      throw ooeme;
    }

    // free lock acquired
    releaseAllLocks(id,null);
    return enumeration;
  }

  /**
   * Description:<p>
   * Returns a value for the specified key using lock mode 1 and
   * waiting indefinitely for the entry lock.
   * 
   */
	public Values get(MTTxContext id, String key) throws ValuesHashException {
    return get(id, key, 1, -1);
  }

  /**
   * Description:<p>
   * Returns a values object for the specified key after acquiring an
   * entry lock in the specified mode, waiting indefinitely for it.
   * 
   */
	public Values get(MTTxContext id, String key, int mode) throws ValuesHashException {
    // waits indefinitely for the lock to free up
    return get(id, key, mode, -1);
  }

  /**
   * Description:<p>
   * Returns a values object for the specified key after acquiring an
   * entry lock in the specified mode, waiting at most the specified
   * amount of time for the lock.
   * 
   * The wait value is specified as follows: <br>
   * 0 - do not wait, <br>
   * -1 - wait indef, <br>
   * the amount of milliseconds to wait before timing out
   * 
   */
	public Values get(MTTxContext id, String key, int mode, int wait) throws ValuesHashException {

		Values v = null;
		RCEntry activeEntry = null;
    if (JournalLogger.isLogEnabledDebugPlus(5, 11, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[3];
      o[0] = id.toString();
      o[1] = key;
      o[2] = new Integer(mode).toString();
      JournalLogger.logDebugPlus(5, 11, JournalLogger.FAC_VALHSH, o);
    }

		if (_context == null)
			throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_NO_VHOBJ, "");

		
		try {
			checkContextOwner(id);
			_contextMutex.lock();
			checkContextState(id);

      activeEntry = (RCEntry)_activeEntry.get(key);
      // if entry is currently in use
      if (activeEntry != null) {
        // context mutex is reacquired in the following call
        _contextMutex.unlock();
        // getEntryLock returns holding both mutexes even when it fails, hence the two unlocks
        // before the throw.
        if (!activeEntry.getEntryLock(id,mode,wait)) {
          activeEntry.unlock();
          _contextMutex.unlock();

          throw new ValuesHashNoLockException(ValuesHashNoLockExceptionBundle.class,ValuesHashNoLockExceptionBundle.VH_COULDNOT_ACQUIRE_LOCK, "",key);
        }
          
      } else {
        // new entry: add it to the active entries and lock its mutex
        activeEntry = new RCEntry(id, mode);
        // A fresh entry takes the caller's mode and owner directly, without going through
        // getEntryLock. Its latch starts unsignaled, so a later context refused by this mode waits
        // until releaseLock posts.
        _activeEntry.put(key,activeEntry);        
        activeEntry.lock();
      }

      // When a value is found, the mode lock stays after return. The releaseAllLocks below frees
      // only the entry mutex.
      v = _context.get(key);

      if (v == null) {
        // no value associated with the key, drop it from the active entries
        _activeEntry.remove(key);
      }
			
		} catch (ValuesHashException vhe) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
			throw vhe;
		} catch (Exception e) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
			throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw ooeme;
    }

    if (JournalLogger.isLogEnabledDebugPlus(5, 12, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[3];
      o[0] = id.toString();
      o[1] = key;
      if (v!=null)
        o[2] = v.toString();
      else
        o[2] = "null";
      JournalLogger.logDebugPlus(5, 12, JournalLogger.FAC_VALHSH, o);
    }

    // free lock acquired
		releaseAllLocks(id,activeEntry);

    return v;
	}
    
  /**
   * Description:<p>
   * Returns the key of this values hash object
   * 
   */
	public String getKey(MTTxContext id) {
		return _key;
	}
    
  /**
   * Description:<p>
   * Returns the current state of the values hash.
   * 
   * @see ValuesHash
   */
	public int getValuesHashState(MTTxContext id) throws ValuesHashException {
    return _state;
	}
    
  /**
   * Description:<p>
   * Returns a boolean based on if the specified entry is locked for update by the caller
   * 
   */
	public boolean isEntryLocked(MTTxContext id, String key) throws ValuesHashException {
    RCEntry activeEntry = null;
    boolean rc = false;

		try {
			checkContextOwner(id);
			_contextMutex.lock();
			checkContextState(id);

      activeEntry = (RCEntry)_activeEntry.get(key);
      if (activeEntry != null) {
        rc = activeEntry.isLockedforUpdate(id);
      }
		} catch (Exception e) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
			throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw ooeme;
    }

    // free lock acquired
    releaseAllLocks(id,activeEntry);
    return rc;
	}
    
  /**
   * Description:<p>
   * Returns a boolean based on if the values hash is locked or not
   * 
   */
	public boolean isValuesHashLocked(MTTxContext id) throws ValuesHashException {
    boolean rc = false;

    _contextMutex.lock();
    // Either condition counts as locked. lockValuesHash resets the latch and sets the owner under
    // the same mutex, and unlockValuesHash reverses both under it.
    if ((_contextOwner != null) || (!_contextLock.isSignaled()))
      rc = true;
    _contextMutex.unlock();

		return rc;
  }

  /**
   * Description:<p>
   * Returns an enumeration of the keys currently maintained by the
   * values hash.
   * 
   */
	public Enumeration keys(MTTxContext id) throws ValuesHashException 	{
    Enumeration enumeration = null;

		if (_context == null)
			throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_NO_VHOBJ, "");
		
		
		try {
			checkContextOwner(id);
			_contextMutex.lock();
			checkContextState(id);

      enumeration = _context.keys();
		} catch (ValuesHashException vhe) {
      enumeration = null;
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
			throw vhe;
		} catch (Exception e) {
      enumeration = null;
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
			throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      enumeration = null;
      // free whatever locks were acquired so far
      releaseAllLocks(id,null);
      throw ooeme;
    }

    // free lock acquired
    releaseAllLocks(id,null);
    return enumeration;
  }

  /**
   * Description:<p>
   * Explicitly acquires an entry lock for the specified key in the
   * specified mode and returns whether the lock was obtained.
   * 
   * The wait value is specified as follows: <br>
   * 0 - do not wait, <br>
   * -1 - wait indef, <br>
   * the amount of milliseconds to wait before timing out
   * 
   */
	public boolean lockEntry(MTTxContext id, String key, int mode, int wait) throws ValuesHashException {
    RCEntry activeEntry = null;
    Values v = null;
    boolean rc = false;

		try {
			checkContextOwner(id);
			_contextMutex.lock();
			checkContextState(id);

      // The result is false when the key has neither an active entry nor a stored value, or when
      // the lock is not obtained within wait.
      activeEntry = (RCEntry)_activeEntry.get(key);
      // if entry is currently in use
      if (activeEntry != null) {
        // context mutex is reacquired in the following call
        _contextMutex.unlock();
        if (activeEntry.getEntryLock(id,mode,wait)) {
          rc = true;
        }
      } else {
        // make sure the entry still exists before adding lock to active
        v = _context.get(key);
        if (v != null) {
          // new entry: add it to the active entries and lock its mutex
          activeEntry = new RCEntry(id, mode);
          _activeEntry.put(key,activeEntry);        
          activeEntry.lock();
          rc = true;
        }
      }

		} catch (ValuesHashException vhe) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
			throw vhe;
		} catch (Exception e) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
			throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw ooeme;
    }

    // free lock acquired
    releaseAllLocks(id,activeEntry);
    return rc;
  }

  /**
   * Description:<p>
   * Obtains exclusive ownership of the values hash object for the caller
   * 
   */
	public boolean lockValuesHash(MTTxContext id) throws ValuesHashException {
    boolean rc = false;
    
		try {
			// Several contexts can wake from one post. Only the one that finds the latch signaled
			// while holding the mutex takes ownership; the rest loop back and wait again.
			for (;;) {
				checkContextOwner(id);
				_contextMutex.lock();

        if (_contextLock.isSignaled() || (_contextOwner != null && _contextOwner.equals(id))) {
					_contextLock.semReset();
					_contextOwner = id; // take ownership
        	_contextMutex.unlock();
          rc = true;
          break;
        }

        _contextMutex.unlock();
			}	
		} catch (Exception ie) {
      // free mutex if we had it
      if (_contextMutex.isAcquired())
        _contextMutex.unlock();

			throw new ValuesHashException(ie.getMessage());
		}

    return rc;
	}
    
  /**
   * Description:<p>
   * Persists the program specified info associated with the specified key.
   * Requires that the caller hold an update lock on the specified key. If
   * the key has no active entry and no stored value it is added instead.
   * The entry lock is released afterwards.
   * 
   * @see containsKey
   * @see get
   * @see remove
   * @see update
   */
  public void put(MTTxContext id, String key, Values value) throws ValuesHashException {
    RCEntry activeEntry = null;
    Values v = null;

    if (JournalLogger.isLogEnabledDebugPlus(5, 15, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[3];
      o[0] = id.toString();
      o[1] = key;
      if (value != null)
        o[2] = value.toString();
      else
        o[2] = "null";
      JournalLogger.logDebugPlus(5, 15, JournalLogger.FAC_VALHSH, o);
    }

    if (_context == null)
      throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_NO_VHOBJ, "");

    try {
      checkContextOwner(id);
      _contextMutex.lock();
      checkContextState(id);

      activeEntry = (RCEntry)_activeEntry.get(key);

      // if the active entry can't be obtained assume the entry may still exist
      // but with some filelock held by another instance context.
      if (activeEntry == null) {
        // Any ValuesHashException from this lookup is treated as no stored value, so add is tried
        // instead.
        try {
          // release the mutex while we load the entry from store
          _contextMutex.unlock();
          v = get(id, key);
          _contextMutex.lock();
          checkContextState(id);
        }
        catch (ValuesHashException vhe) {v = null;}
        // A stored value here means the caller holds no update lock on the key, so the write is
        // refused.
        if (v != null) {
          _contextMutex.unlock();
          throw new ValuesHashNoLockException(ValuesHashNoLockExceptionBundle.class,ValuesHashNoLockExceptionBundle.VH_NO_LOCK_FOR_KEY, "",key);
        }
        else {
          // release the mutex while we add the entry to the store
          _contextMutex.unlock();
          // add takes and releases its own locks, so this path returns without the common release
          // below.
          add(id, key, value);
          return;
        }

      }

      // if the lock owner and the filelock for the key dont match
      // throw an exception
      if (!activeEntry.isLockedforUpdate(id))
        throw new ValuesHashNoLockException(ValuesHashNoLockExceptionBundle.class,ValuesHashNoLockExceptionBundle.VH_NO_LOCK_FOR_KEY, "",key);

      // isLockedforUpdate left the entry mutex held. releaseAllLocks frees it after the write.
      _context.put(key,value);
      // must release any_lock held for the key
      activeEntry.releaseLock();
    } catch (ValuesHashException vhe) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw vhe;
    } catch (Exception e) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw ooeme;
    }

    // free lock acquired
    releaseAllLocks(id,activeEntry);
    if (JournalLogger.isLogEnabledDebugPlus(5, 16, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[3];
      o[0] = id.toString();
      o[1] = key;
      if (v!=null)
        o[2] = v.toString();
      else
        o[2] = "null";
      JournalLogger.logDebugPlus(5, 16, JournalLogger.FAC_VALHSH, o);
    }
  }

  /**
   * Description:<p>
   * Releases the entry mutex, the context mutex and the values hash
   * lock held by this instance context.
   * 
   */
  private void releaseAllLocks(MTTxContext id, RCEntry entry) throws ValuesHashException {
    // if the RCEntry is considered acquired
    if (entry != null && entry.isAcquired())
      entry.unlock();

    // if the VH Objects mutex is held
    if (_contextMutex.isAcquired())
      _contextMutex.unlock();

    // unlockValuesHash acts only when id is the owner. So every operation that ends here gives up
    // the caller's whole-hash lock, and a lockValuesHash lock lasts only until the owner's next
    // such operation. Only mutexes and whole-hash ownership are freed here, never an entry's mode
    // lock.
    if (_contextOwner != null)
      unlockValuesHash(id);
  }

  /**
   * Description:<p>
   *  Frees entry locks which have not been released over a specified
   *  timeout period. The timeout value passed in is specified in
   *  milliseconds.
   * 
   */
  public void releaseExpiredLocks(int timeout) {
    // This runs without the context mutex, taking only each entry's mutex in turn.
    Enumeration enumeration = _activeEntry.elements();
    RCEntry entry;

    while(enumeration.hasMoreElements()) {
      entry = (RCEntry)enumeration.nextElement();
      entry.releaseExpiredLock(timeout);
    }
  }

  /**
   * Description:<p>
   * Removes the values object associated with the key specified after
   * acquiring a lock in mode 3 on the entry.
   * 
   * @see containsKey
   * @see get
   * @see update
   * @see put
   */
  public boolean remove(MTTxContext id, String key) throws ValuesHashException {
    boolean rc = false;
    RCEntry activeEntry = null;

    if (JournalLogger.isLogEnabledDebugPlus(5, 17, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[2];
      o[0] = id.toString();
      o[1] = key;
      JournalLogger.logDebugPlus(5, 17, JournalLogger.FAC_VALHSH, o);
    }

    if (_context == null)
      throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_NO_VHOBJ, "");


    try {
      checkContextOwner(id);
      _contextMutex.lock();
      checkContextState(id);

      activeEntry = (RCEntry) _activeEntry.get(key);

      // The mutex is dropped before both branches because the nested get and getEntryLock each
      // take the context mutex themselves.
      _contextMutex.unlock();

      // if the active entry can't be obtained assume the entry may still exist
      // but with some filelock held by another instance context.
      if (activeEntry == null) {

        // The nested get leaves the key at mode 3 with id as owner but drops the entry mutex, so
        // the entry is looked up and locked again below. A null value means get has already
        // dropped the active entry.
        Values v = get(id, key, 3, -1);

        if (v == null) {
          return false;
        }

        // we have the lock lets get it and assume it
        _contextMutex.lock();
        checkContextState(id); // check context state again now that we have the mutex back
        activeEntry = (RCEntry)_activeEntry.get(key);
        activeEntry.lock(); // have it exclusively
      }
      else {
        // attempt to obtain a lock in mode 3 on this entry
        if (!activeEntry.getEntryLock(id, 3, -1)) {
          // if this fails then break
          releaseAllLocks(id,activeEntry);
          throw new ValuesHashNoLockException(ValuesHashNoLockExceptionBundle.class,ValuesHashNoLockExceptionBundle.VH_COULDNOT_ACQUIRE_LOCK, "",key);
        }
      }

      rc = _context.remove(key);
      // must remove from active list so that other context instances can
      // do something with this entry (other than being blocked)
      _activeEntry.remove(key);
      // Posting wakes contexts waiting on this entry. They still hold this RCEntry, which is no
      // longer in the table.
      activeEntry.releaseLock();
    } catch (ValuesHashException vhe) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw vhe;
    } catch (Exception e) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw ooeme;
    }

    if (JournalLogger.isLogEnabledDebugPlus(5, 18, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[3];
      o[0] = id.toString();
      o[1] = key;
      o[2] = new Boolean(rc).toString();
      JournalLogger.logDebugPlus(5, 18, JournalLogger.FAC_VALHSH, o);
    }

    // free lock acquired
    releaseAllLocks(id,activeEntry);
    return rc;
  }

  /**
   * Description:<p>
   *  Sets the wait time used by lock requests that specify an
   *  indefinite wait (-1).
   *
   */
  public void setIndefLockWait(int wait) {
    _indefLockWait = wait;
  }

	public void setSyncWrites(boolean sync) {
		((FSValuesHash)_context).setSyncWrites(sync);
		return;
	}

  /**
   * Description:<p>
   *  Sets the state of the ValuesHash object. Only the states 1 (normal)
   *  and 0 (deleted) are accepted; accessing a deleted object results in
   *  an error.
   *
   */
	public void setValuesHashState(MTTxContext id, int state) throws ValuesHashException {
    // Any other value is ignored. Once the state is 0, every operation reaching checkContextState
    // throws VH_VH_DELETED, including contexts woken from an entry wait.
    if ((state == 1) || (state == 0))
      _state = state;
	}

  /**
   * Description:<p>
   * Removes the lock assoc with the specified key.
   * 
   */
	public void unlockEntry(MTTxContext id, String key) throws ValuesHashException {
    RCEntry activeEntry = null;

    try {
      checkContextOwner(id);
      _contextMutex.lock();
      checkContextState(id);

      activeEntry = (RCEntry)_activeEntry.get(key);
      if (activeEntry != null) {
        // This resets whatever mode and owner the entry has, without comparing the owner to id,
        // and wakes its waiters. The entry stays in the table at mode 1.
        activeEntry.lock();
        activeEntry.releaseLock();
      }
    } catch (ValuesHashException vhe) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw vhe;
    } catch (Exception e) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw ooeme;
    }

    // free lock acquired
    releaseAllLocks(id,activeEntry);
	}

  /**
   * Description:<p>
   * Removes the exclusive lock held for access to the values hash
   * if the caller is the current values hash object owner.
   * 
   */
	public void unlockValuesHash(MTTxContext id) throws ValuesHashException {

    _contextMutex.lock();
    if ((_contextOwner != null) && (_contextOwner.equals(id))) {
      _contextLock.semPost();
      _contextOwner = null;
    }
    _contextMutex.unlock();
	}
    
  /**
   * Description:<p>
   * Persists the program specified info associated with the specified key.
   * Requires that the caller hold an update lock on the specified key. If
   * the key has no active entry and no stored value it is added instead.
   * Unlike put, the entry lock is kept.
   * 
   * @see containsKey
   * @see get
   * @see remove
   * @see put
   */

  public void update(MTTxContext id, String key, Values value) throws ValuesHashException {
    RCEntry activeEntry = null;
    Values v = null;

    if (JournalLogger.isLogEnabledDebugPlus(5, 15, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[3];
      o[0] = id.toString();
      o[1] = key;
      if (value != null)
        o[2] = value.toString();
      else
        o[2] = "null";
      JournalLogger.logDebugPlus(5, 15, JournalLogger.FAC_VALHSH, o);
    }

    if (_context == null)
      throw new ValuesHashException(ValuesHashExceptionBundle.class,ValuesHashExceptionBundle.VH_NO_VHOBJ, "");

    try {
      checkContextOwner(id);
      _contextMutex.lock();
      checkContextState(id);

      activeEntry = (RCEntry)_activeEntry.get(key);

      // if the active entry can't be obtained assume the entry may still exist
      // but with some filelock held by another instance context.
      if (activeEntry == null) {
        try {
          // release the mutex while we load the entry from store
          _contextMutex.unlock();
          v = get(id, key);
          _contextMutex.lock();
          checkContextState(id);
        }
        catch (ValuesHashException vhe) {v = null;}
        if (v != null) {
          _contextMutex.unlock();
          throw new ValuesHashNoLockException(ValuesHashNoLockExceptionBundle.class,ValuesHashNoLockExceptionBundle.VH_NO_LOCK_FOR_KEY, "",key);
        }
        else {
          // release the mutex while we add the entry to the store
          _contextMutex.unlock();
          add(id, key, value);
          return;
        }

      }

      // if the lock owner and the filelock for the key dont match
      // throw an exception
      if (!activeEntry.isLockedforUpdate(id))
        throw new ValuesHashNoLockException(ValuesHashNoLockExceptionBundle.class,ValuesHashNoLockExceptionBundle.VH_NO_LOCK_FOR_KEY, "",key);

      // The entry keeps its mode, owner and lock time. releaseExpiredLocks still measures from
      // when the lock was taken, not from this write.
      _context.put(key,value);

		} catch (ValuesHashException vhe) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
			throw vhe;
		} catch (Exception e) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
			throw new ValuesHashException(e);
    } catch (OutOfMemoryError ooeme) {
      // free whatever locks were acquired so far
      releaseAllLocks(id,activeEntry);
      throw ooeme;
    }

    // free lock acquired
    releaseAllLocks(id,activeEntry);

    if (JournalLogger.isLogEnabledDebugPlus(5, 16, JournalLogger.FAC_VALHSH)) {
      Object[] o = new Object[3];
      o[0] = id.toString();
      o[1] = key;
      if (v!=null)
        o[2] = v.toString();
      else
        o[2] = "null";
      JournalLogger.logDebugPlus(5, 16, JournalLogger.FAC_VALHSH, o);
    }
  }

  /**
   * Provides support for lock processing for an active entry
   *
   */
  class RCEntry {
    private MTTxContext _owner = null;
    private int _lockMode = 1;
    private LatchedSemaphore _entryLock = null;
    private WmMutex _entryMutex = null;
    private long _timeLocked = 0;

    /**
     * Create a new RCEntry by specifying the owner and lock mode.
     */
    public  RCEntry(MTTxContext id, int mode) {
      _owner = id;
      _lockMode = mode;
      // The latch starts unsignaled, so a waiter blocks until releaseLock posts, even for an entry
      // created already locked.
      _entryLock = new LatchedSemaphore(false); // not signaled
      _entryMutex = new WmMutex();

      if (_lockMode != 1) // lock flavors
        _timeLocked = System.currentTimeMillis(); // save off the time an entry was locked
    }

    /**
     * By specifying the requesting owner and desired lock mode 
     * a client can request a lock to interact with an association
     * within the values hash object. Returns with the context mutex
     * and the entry mutex held when the lock was obtained.
     * 
     */
    public boolean getEntryLock(MTTxContext id, int mode, int wait) throws ValuesHashException {
      // Both mutexes are held when the method returns, whether or not the lock was granted. A
      // false result skips the unlock at the bottom of the loop, so callers must release both
      // mutexes on either outcome.
      boolean rc = false; // return code
      boolean lockCntl = true; // flag for existence of control lock loop

      while (lockCntl) {
        // lock in the following order to avoid deadlocks
        _contextMutex.lock();
        checkContextState(id);
        _entryMutex.lock();

        switch (mode) {
        case 1 : {
          // A mode 1 request is refused only when a different owner holds mode 3. It passes a mode
          // 2 holder and never changes _lockMode or _owner.
          if (_lockMode == 3 && _owner != null && !id.equals(_owner)) {
            if (JournalLogger.isLogEnabledDebugPlus(5, 21, JournalLogger.FAC_VALHSH))
              JournalLogger.logDebugPlus(5, 21, JournalLogger.FAC_VALHSH, id.toString());
            if (!waitForEntryLock(id,wait))
              lockCntl = false;
            break;
          }
          rc = true;
          lockCntl = false;
        }
          break;

        case 2 : {
          // Modes 2 and 3 need the entry at mode 1 unless the caller already owns it. An owner
          // asking for another mode keeps its current one: holding 2 and asking for 3 stays at 2.
          // Its lock time is still refreshed below.
          if (_lockMode != 1) {
            if (_owner != null && id.equals(_owner)) {
              // we already own the lock
              rc = true;
              lockCntl = false;
              break;
            }
            if (JournalLogger.isLogEnabledDebugPlus(5, 22, JournalLogger.FAC_VALHSH))
              JournalLogger.logDebugPlus(5, 22, JournalLogger.FAC_VALHSH, id.toString());
            // loop through wait routine
            if (!waitForEntryLock(id,wait))
              lockCntl = false;
            break;
          }
          // currently unlocked we can get the lock and drop through
          rc = true;
          lockCntl = false;
          _lockMode = 2;
        }
        break;

        case 3 : {
          if (_lockMode != 1) {
            if (_owner != null && id.equals(_owner)) {
              // we already own the lock
              rc = true;
              lockCntl = false;
              break;
            }
            if (JournalLogger.isLogEnabledDebugPlus(5, 23, JournalLogger.FAC_VALHSH))
              JournalLogger.logDebugPlus(5, 23, JournalLogger.FAC_VALHSH, id.toString());
            // loop through wait routine
            if (!waitForEntryLock(id,wait))
              lockCntl = false;
            break;
          }
          // currently unlocked we can get the lock and drop through
          rc = true;
          lockCntl = false;
          _lockMode = 3;
        }
        break;

        default:
          break;
        }

        // A true result from waitForEntryLock only means the latch was posted. The loop drops both
        // mutexes and rechecks from the top, since another context may take the entry first.
        if (lockCntl) {
          _entryMutex.unlock();
					_contextMutex.unlock();
        }
      }

      // Taking mode 2 or 3 makes the caller the owner and resets the latch, so later waiters block
      // until releaseLock posts it. This mode lock outlives the call. Only put, remove,
      // unlockEntry or releaseExpiredLocks reset it.
      if (mode != 1 && rc) {
        // get the lock for the requesting entity
        if (JournalLogger.isLogEnabledDebugPlus(5, 24, JournalLogger.FAC_VALHSH))
          JournalLogger.logDebugPlus(5, 24, JournalLogger.FAC_VALHSH, id.toString());

        _owner = id;
        _timeLocked = System.currentTimeMillis(); // save off the time an entry was locked
        _entryLock.semReset();
      }

      return rc;
    }

    public boolean isAcquired() {
      return _entryMutex.isAcquired();
    }
    
    /**
     * Returns a boolean based on if the entry is locked for update
     * (mode 2 or 3) by the specified owner.
     * 
     */
    public boolean isLockedforUpdate(MTTxContext id) {
      _entryMutex.lock();
      boolean rc = (((_lockMode == 2) || (_lockMode == 3)) && (_owner != null) && (_owner.equals(id)));

      // mutex will be unlocked by caller
      return rc;
    }

    /**
     * Locks the entry associated with this RCEntry object
     * 
     */
    public void lock() {
      _entryMutex.lock();
    }

    /**
     * Frees the lock on this entry if it has not been released over a
     * specified timeout period. The timeout value passed in is specified
     * in milliseconds.
     * 
     */
    public void releaseExpiredLock(int timeout) {
      // The duration is measured before the mutex is taken. Mode 1 entries are never released
      // here, and their _timeLocked may be 0. Example: an entry locked at 10,000 ms and checked at
      // 40,000 ms with timeout 30,000 gives dur 30,000 and is released.
      int dur = (int)(System.currentTimeMillis() - _timeLocked);
      this.lock(); // acquire entry only mutex
      if (dur >= timeout) {
        if (_lockMode != 1) {
          if (JournalLogger.isLogEnabledDebugPlus(5, 25, JournalLogger.FAC_VALHSH)) {
            Object[] o = new Object[4];
            if (_owner!=null)
              o[0] = _owner.toString(); // string version of owning context 
            else
              o[0] = "no owner";

            o[1] = new Integer(_lockMode).toString(); // lock mode
            o[2] = new Long(timeout).toString(); // timeout value milliseconds
            o[3] = new Long(dur).toString(); // how long the lock has been present

            JournalLogger.logDebugPlus(5, 25, JournalLogger.FAC_VALHSH, o);
          }

          // free the entry lock flavor
          this.releaseLock();
        }
      }
      this.unlock();
    }

    /**
     * Resets the entry to unlocked and signals waiting contexts.
     * Expects the entry mutex to have been acquired using lock().
     *
     */
    public void releaseLock() {
      _lockMode = 1;
      _owner = null;
      _timeLocked = 0;
      _entryLock.semPost();
    }

    public void unlock() {
      _entryMutex.unlock();
    }

    /**
     * Waits for a ValuesHash entry lock to be released 
     * by another thread / context 
     * @see put
     * @see remove
     * 
     */
    public boolean waitForEntryLock(MTTxContext id, int wait) throws ValuesHashException {

      // The caller enters holding both mutexes. They are dropped while blocked and retaken in
      // context-then-entry order, so both are held again on every return; an interrupt returns
      // false with the interrupt status set. A wait of 0 returns false at once without releasing
      // anything.
      boolean rc = false;
      int waitTime = wait;
      long start = 0;

      // if zero return false
      if (wait == 0)
        return false;

      // an indefinite wait uses the default wait time
      if (waitTime == -1)
        waitTime = _indefLockWait; // use default wait time for context

      // if a positive wait grab the time of the request
      if (waitTime > 0)
        start = System.currentTimeMillis();

      try {
        _entryMutex.unlock();
        _contextMutex.unlock();

        // With _indefLockWait left at -1, a -1 request takes the untimed branch and blocks until
        // releaseLock posts.
        if (waitTime != -1) {
          for (;;) {
					  _entryLock.semWait(waitTime);
            _contextMutex.lock();
            checkContextState(id); // did we get removed in the meantime?
            _entryMutex.lock();
            long now = System.currentTimeMillis();
            waitTime = waitTime - (int)(now - start);
            start = now;
            // The deadline is tested before the signal, so a post that arrives as time runs out
            // still returns false.
            if (waitTime <= 0)
              break;
            if (_entryLock.isSignaled()) {
              rc = true;
              break;
            }
            _entryMutex.unlock();
            _contextMutex.unlock();
          }
        }
        else {
          _entryLock.semWait();
          _contextMutex.lock();
          checkContextState(id); // did we get removed in the meantime?
          _entryMutex.lock();
          rc = true;
        }

      } catch (InterruptedException ie) {
        _contextMutex.lock();
        _entryMutex.lock();
        Thread.currentThread().interrupt();
      }

      return rc;
    }
  }
}
