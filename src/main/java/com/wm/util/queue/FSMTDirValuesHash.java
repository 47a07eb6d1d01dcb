package com.wm.util.queue;

import com.wm.util.Values;
import com.wm.util.queue.resources.ValuesHashExceptionBundle;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**********************************************************************

A multi-threaded directory based  ValuesHash implementation.

This implementation holds FSMTValuesHash objects, one per key,
in a DirValuesHash index. 

This allows simple addition or removal of an individual entry 
from this 'DirValues'. 

The 'object' in the index's 'key, object' is always assumed here
to be a Values object holding a String named 'filename'.   

********************************************************************** */

public class FSMTDirValuesHash implements com.wm.util.queue.MTDirValuesHash
  {

  // TO-DO: if there is a value in the FSMTDirValuesHash.dat not in one
  //        of the standard streams, find it - make a recovery method
  
  FSMTValuesHash _dirIdxVHash = null;
  Hashtable _dirIdx = null;
  String _rootpath = null;
  File _rootfile = null;
    
  boolean _syncWrites = false;
  int _maxLockDuration = -1, _indefLockWait = -1;
  
  Thread _lockBreaker = null;
  
  static long _nextHandle = 2;
  static Object _sync = new Object();
     
  static final String DIRVALUEHASH_PERSIST = "DirValuesHash.dat";

  static final String FSVH_FILENAME_KYWD = "filename";
  
 /**
  * The lock settings are applied only when positive, so the -1 passed by the one-argument create
  * leaves lock expiry and the indefinite lock wait disabled.
  */
 private FSMTDirValuesHash(String root, int maxLock,
                                 int lockWait)
    throws IOException, ValuesHashException
    {
    if (maxLock > 0)
      setMaxLockDuration(maxLock);
      
    if (lockWait > 0)
      setIndefLockWait(lockWait);
      
    // A null root falls back to "./", which resolves against the process working directory.
    if (root == null)
      _rootpath = new String(new StringBuffer().append(".").append(
                                                    File.separatorChar).toString());
    else
      _rootpath = root;

      
    _rootfile = new File(_rootpath);            
    
    if (! _rootfile.exists())
      _rootfile.mkdirs();

  
  // a ValuesHash entry that keeps up with the FSMTValuesHash
  // entries
  
    _dirIdx = new Hashtable();
    // The persisted index maps each key to a Values holding the per-key filename, stored under the
    // root directory as DirValuesHash.dat.
    _dirIdxVHash = FSMTValuesHash.create(_rootfile,DIRVALUEHASH_PERSIST, "RootContext");

    // This must run before the sweeper starts so the first sweep sees every entry already on disk.
    // An index entry whose file is missing aborts construction.
    readIndex();
    
  // now, we'll check for timeouts on another thread :)
  
    _lockBreaker = new VHLockTimeoutMgr(this);
    // A daemon thread, so the sweeper never keeps the JVM alive on its own.
    _lockBreaker.setDaemon(true);
    _lockBreaker.start();
    }

   
   /**********************************************
    * Method : FSMTDirValuesHash.create
    * Purpose: Creates Values based ValuesHash
    * Throws : IOException, ValuesHashException
    * Input  : String - the root directory
    * Output : FSMTDirValuesHash object
    **********************************************/
   
  public static FSMTDirValuesHash create(String filename)
                             throws IOException, ValuesHashException
    {
    return new FSMTDirValuesHash(filename, -1, -1);
    }
    
    
 public static FSMTDirValuesHash create(String filename,
                                        int maxLock,
                                        int lockWait)
    throws IOException, ValuesHashException
    {
    return new FSMTDirValuesHash(filename, maxLock, lockWait);
    }
   
    
   /**************************************************
    * Method : createValuesHash
    * Purpose: Creates a new Values based ValuesHash
    * Throws : ValuesHashException
    * Input  : a key - String name
    * Output : a handle to the new ValuesHash
    **************************************************/
    
  public com.wm.util.queue.MTValuesHash createValuesHash(String key)
    throws ValuesHashException
    {
    FSMTDirHashEntry newentry = null;
    Values v;
    
    com.wm.util.queue.MTTxContext ctx = new MTLocalTxContext();
    
    // Keys must be 1 to 65533 characters long, because Short.MAX_VALUE << 1 is 65534 and that
    // length is itself rejected.
    if ((key == null) ||  
        (key.length() == 0) ||
        (key.length() >=  (((int) Short.MAX_VALUE) << 1)))          
      {
      throw new ValuesHashException(ValuesHashExceptionBundle.class,
                                    ValuesHashExceptionBundle.VH_INVALID_KEY, "");
      }

    synchronized(this)
      {
      try
        {
        // Only the in-memory index is checked here. A key present only on disk but not yet loaded
        // is not caught.
        if (_dirIdx.containsKey(key))
          throw new ValuesHashException(ValuesHashExceptionBundle.class,
                                        ValuesHashExceptionBundle.VH_DUPLICATE_KEY, "");
        
        // Building the entry generates its unique filename and opens its backing ValuesHash. The
        // index can then record that filename.
        newentry = new FSMTDirHashEntry(this, key);          
        v = new Values();
        v.put(FSVH_FILENAME_KYWD, newentry.getFilename());
                  
        // The persistent index is written before the in-memory map, so a failed write leaves the
        // map unchanged.
        _dirIdxVHash.put(ctx, key, v);
        _dirIdx.put(key, newentry);
        }
      catch (IOException e)
        {
        throw new ValuesHashException(e);
        }
      catch (ValuesHashException e)
        {
        // The index put reports its IOException as a ValuesHashException.
        if (newentry != null)
          newentry.delete();
        throw e;
        }
      }
    
    return newentry._valuesHash;

    }    

    
   /**********************************************
    * Method : delete
    * Purpose: deletes the specified ValuesHash
    * Throws : ValuesHashException
    * Input  : a String key
    * Output : none
***********************************************/

   public void delete(String key) throws ValuesHashException
    { 
    FSMTDirHashEntry entry = null;
    
    MTTxContext ctx = new MTLocalTxContext();
    
    
    if ((key == null) ||  
        (key.length() == 0) ||          
        (key.length() >=  (((int) Short.MAX_VALUE) << 1)))
      throw new ValuesHashException(ValuesHashExceptionBundle.class,
                                    ValuesHashExceptionBundle.VH_INVALID_KEY, "");

    synchronized(this)
      {
      entry  = (FSMTDirHashEntry) _dirIdx.get(key);
      if (entry == null)
        throw new ValuesHashException(ValuesHashExceptionBundle.class,
                                      ValuesHashExceptionBundle.VH_NO_VALUESHASH_FOUND, "");

      // The key leaves both indexes before the backing file is closed and removed.
      _dirIdxVHash.remove(ctx, key);        
      _dirIdx.remove(key);
      entry.delete();
      }    
    }



   /**********************************************
    * Method : exists
    * Purpose: private
    * Throws : none
    * Input  : a filename
    * Output : True if it residies on disk
************************************************/
    
  private boolean exists(String fname)
    {
    return new File(_rootfile, fname).exists();
    }

    
   /**********************************************
    * Method : get
    * Purpose: Returns the specifed ValuesHash
    * Throws : ValuesHashException
    * Input  : a String key
    * Output : the ValuesHash object's handle
***********************************************/

  public com.wm.util.queue.MTValuesHash get(String key) throws ValuesHashException
    {
    FSMTDirHashEntry entry = null;
    
    synchronized(this)
      {
      if ((key == null) ||  
          (key.length() == 0) ||
          (key.length() >=  (((int) Short.MAX_VALUE) << 1)))
        throw new ValuesHashException(ValuesHashExceptionBundle.class,
                                      ValuesHashExceptionBundle.VH_INVALID_KEY, "");
            
      entry  = (FSMTDirHashEntry) _dirIdx.get(key);  
      // On a miss in memory, the persisted index is consulted and the entry is cached. Null is
      // returned only when the key is in neither.
      if (entry == null)
        {
        entry = readIndex(key);
        if (entry == null)
          {
          return null;
          }
        }
            
      return (entry._valuesHash);
      }
    }



  /**********************************************
    * Method : keys
    * Purpose: retuns the available keys
    * Throws : none
    * Input  : none
    * Output : an Enumeration of the key set
***********************************************/

  public java.util.Enumeration keys()
    {
    return _dirIdx.keys();
    }
    

  /**********************************************
    * Method : readIndex
    * Purpose: private - reads in the ValuesHashes
    * Throws : ValuesHashException
    * Input  : none
    * Output : none
***********************************************/    
    
  private void readIndex() 
    throws IOException, ValuesHashException
    {
    Values v;
    String key, fname;
    Enumeration kvset;
    FSMTDirHashEntry entry  = null;        
    MTTxContext ctx = new MTLocalTxContext();
    
    kvset = _dirIdxVHash.keys(ctx);    
    while (kvset.hasMoreElements())
      {
      key = (String) kvset.nextElement();
      v = _dirIdxVHash.get(ctx, key);
      
      // Null index values are skipped silently. A value naming a missing file throws instead, with
      // the filename and key as arguments.
      if (v != null)
        {        
      // check the underlying filesystemData file is present
      
        fname = v.getString(FSVH_FILENAME_KYWD);      
        if (! exists(fname))
          {
          Object [] args = { fname, key };
          throw new ValuesHashException(ValuesHashExceptionBundle.class,
                                        ValuesHashExceptionBundle.VH_DIRVH_CORRUPTED,
                                                                       "", args);
          }

      // create an in-memory hashKey entry
        
        entry = new FSMTDirHashEntry(this, key, fname);
        _dirIdx.put(key, entry);      
        }
      }
    }


  /**********************************************
    * Method : readIndex
    * Purpose: private - reads in 1 ValuesHashes
    * Throws : ValuesHashException
    * Input  : the key of interest
    * Output : a new entry (or null if not available)
***********************************************/    
    
  private FSMTDirHashEntry readIndex(String key) throws ValuesHashException
    {
    Values v;
    String fname;
    FSMTDirHashEntry e;        
    MTTxContext ctx = new MTLocalTxContext();
    
    try
      {
      // Unlike the full load, this path converts IOException to a ValuesHashException that carries
      // only the message text.
      v = _dirIdxVHash.get(ctx, key);
      
      if (v != null)
        {        
      // check the underlying filesystemData file is present
      
        fname = v.getString(FSVH_FILENAME_KYWD);      
        if (! exists(fname))
          {
          Object [] args = { fname, key };
          throw new ValuesHashException(ValuesHashExceptionBundle.class,
                                        ValuesHashExceptionBundle.VH_DIRVH_CORRUPTED,
                                                                        "", args);
          }

      // create an in-memory hashKey entry
        
        e = new FSMTDirHashEntry(this, key, fname);
        // Only the map insert is guarded, so two concurrent loads of one key may each build an
        // entry, and the later put wins.
        synchronized(this)
          {
          _dirIdx.put(key, e);        
          }
      
        return e;
        }
      else
        return null;      
      }
    catch (IOException ioe)
      {
      throw new ValuesHashException(ioe.getMessage() );
      }    
    }

   
   /**********************************************
    * Method : setIndefLockWait
    * Purpose: sets the lock wait setting
    * Throws : none
    * Input  : int - the duration in milliseconds
    * Output : none
***********************************************/

  public void setIndefLockWait(int wait)
    {
    _indefLockWait = wait;
    }

  
   /**********************************************
    * Method : setMaxLockDuration
    * Purpose: sets the max lock threshold value
    * Throws : none
    * Input  : int - the duration in milliseconds
    * Output : none
***********************************************/

  public void setMaxLockDuration(int dur)
    {
    _maxLockDuration = dur;
    }


   /**********************************************
    * Method : setSyncWrites
    * Purpose: sets the write synchronicity level
    * Throws : none
    * Input  : boolean
    * Output : none
***********************************************/
    
  public synchronized void setSyncWrites(boolean sync)
    {
    // This applies to the index and to the entries loaded now. Entries created later read
    // _syncWrites in initParent.
    _syncWrites = sync;
    _dirIdxVHash.setSyncWrites(sync);
    
    Enumeration enumeration = _dirIdx.elements();
    FSMTDirHashEntry entry;
      
    while (enumeration.hasMoreElements())
      {
      entry = (FSMTDirHashEntry) enumeration.nextElement();      
      entry.setSyncWrites(sync);
      }    
    }

    
   /**********************************************
    * Method : size
    * Purpose: returns the currently loaded value entries
    * Throws : none
    * Input  : none
    * Output : an int
***********************************************/
  
  public int size()
    {
    return _dirIdx.size();
    }

    
 /**********************************************
  * Method : toString
  * Purpose: for loggin purposes
  * Throws : none
  * Input  : none
  * Output : a description string
***********************************************/

  public String toString()
    {
    return new StringBuffer().append("(memory index entries=").append(_dirIdx.size()).append(
                             ", initial context=").append(_rootpath).append(")").toString();
    }

    
/**
 * Inner class, so each entry can reach the static filename counter and lock of the enclosing
 * class.
 */
class FSMTDirHashEntry 
  {
   String _key = null;
   String _filename = null;
   FSMTValuesHash _valuesHash = null;
   FSMTDirValuesHash _parent = null;
   
   File _vhFile = null;
    
  public FSMTDirHashEntry(FSMTDirValuesHash parent,
                          String key)
    throws IOException, ValuesHashException
    {
    _key = key;
    _parent = parent;

  // get a filename    
    
    synchronized (_sync)
      {
      String postfix = (new Long(System.currentTimeMillis())).toString();    
      String prefix = Long.toString( ++_nextHandle);    
      _filename = new StringBuffer().append("VH").append(prefix).append(postfix).toString();
      }
      
   // TO-DO: validate the _filename
    
    if (_parent != null)
      initParent();
    }



  /**********************************************
   * Method : FSMTDirHashEntry
   * Purpose: Use with extreme care!!
   * Throws : IOException, ValuesHashException
   * Input  : parent, key, filename
   * Output : ctor
***********************************************/

 public FSMTDirHashEntry(FSMTDirValuesHash parent,
                          String key,
                          String filename)
    throws IOException, ValuesHashException
    {
    _key = key;
    _parent = parent;
    _filename = filename;
    
    if (_parent != null)
      initParent();
    }
  

   /**********************************************
    * Method : delete
    * Purpose: deletes the underlying file system 'data'
    * Throws : none
    * Input  : none
    * Output : none
***********************************************/

  public void delete()
    {
    // A failure to close is ignored, so the file deletion is still attempted. All fields are
    // cleared, which leaves the entry unusable.
    _key = null;    
    try
      {
      _valuesHash.close();
      }
    catch (IOException e) 
      { }
    
    _valuesHash = null;    
    _vhFile.delete();    
    _vhFile = null;
    _filename = null;
    }
    

   /**********************************************
    * Method : getFilename
    * Purpose: returns the name of the file 'database'
    * Throws : none
    * Input  : none
    * Output : the filename
***********************************************/
 
  public String getFilename()
    {
    return _filename;
    }


   /**********************************************
    * Method : getKey
    * Purpose: returns the name of the key to the file 'database'
    * Throws : none
    * Input  : none
    * Output : the key
***********************************************/

  public String getKey()
    {
    return _key;
    }

  
   /**********************************************
    * Method : initParent
    * Purpose: builds on a filename and creates a ValuesHash
    * Throws : IOException, ValuesHashException
    * Input  : none
    * Output : none
***********************************************/
  
  private void initParent() throws IOException, ValuesHashException
    {
    _vhFile = new File(_parent._rootfile, _filename);
    
    _valuesHash = FSMTValuesHash.create(_parent._rootfile,
                                        _filename, 
                                        _key);
    
    // These entry settings are copied only when set. Later changes reach the entry only through
    // setSyncWrites on the parent.
    if (_parent._syncWrites)
      _valuesHash.setSyncWrites(_parent._syncWrites);    

    if (_parent._indefLockWait > 0)
      _valuesHash.setIndefLockWait(_indefLockWait);
    }
  

   /**********************************************
    * Method : setParent
    * Purpose: set the links and values
    * Throws : IOException, ValuesHashException
    * Input  : a FSMTDirValuesHash object
    * Output : none
***********************************************/

  public void setParent(FSMTDirValuesHash parent) 
    throws IOException, ValuesHashException 
    {
    _parent = parent;
    // The backing hash is opened only when both a parent and a filename are known.
    if ((_parent != null) && (_filename != null))
      initParent();
    }
    
  
  /**********************************************
    * Method : setSyncWrites
    * Purpose: sets the write synchronicity level
    * Throws : none
    * Input  : boolean
    * Output : none
***********************************************/
    
  public void setSyncWrites(boolean sync)
    {
    _valuesHash.setSyncWrites(sync);    
    }

  
   /**********************************************
    * Method : toString
    * Purpose: for logging purposes
    * Throws : none
    * Input  : none
    * Output : none
***********************************************/
    
  public String toString()
    {
    if (_key == null)
      return "key=[:no key]";
    
    return new StringBuffer().append("key=[").append(_key).append(
          "], filename=[").append(_filename).append("]").toString();
    }
  }


 static class VHLockTimeoutMgr extends Thread 
  {
  private final FSMTDirValuesHash owner;
  private int _sleepInterval; // milliseconds
  private boolean _state;    
  // keep it really simple  
    
  public VHLockTimeoutMgr(FSMTDirValuesHash owner)
    {
    this.owner = owner;
    // The default interval is 600000 ms. A positive max lock duration replaces it with a quarter
    // of that duration: 60000 ms gives a 15000 ms sweep, so an expired lock is released within
    // about 1.25 times the limit. The interval is fixed here, so a max lock duration set after
    // construction is swept only every 10 minutes.
    _sleepInterval = 1000 * 60 * 10; // 10 mins
    _state = true;
        
    if (this.owner._maxLockDuration > 0)
      _sleepInterval = (owner._maxLockDuration / 4);
    }

    
  public void run() 
    {
    Enumeration enumeration;
    FSMTDirHashEntry entry;
        
    while (_state == true) 
      {
      synchronized (this) 
        {
        try 
          {
          // An interrupt is swallowed. The loop ends only when shutdown clears _state.
          wait(_sleepInterval);
          } 
        catch (InterruptedException ex) 
          { }
        }
        
      // _maxLockDuration is reread on every pass, so a later change to it takes effect on the next
      // sweep.
      if (owner._maxLockDuration > 0)
        {        
      // loop through the _dirIdx, get the handles!      
        synchronized (owner)
          {
          enumeration = owner._dirIdx.elements();    
          while (enumeration.hasMoreElements())
            {
            entry = (FSMTDirHashEntry) enumeration.nextElement();      
            entry._valuesHash.releaseExpiredLocks(owner._maxLockDuration);
            }    
          }
        }
      }
    }

    
    public synchronized void shutdown() 
      {
      _state = false;          
      // This wakes the sweeper from its wait so it exits without sleeping out the interval.
      notify();
      }
    }

  }
