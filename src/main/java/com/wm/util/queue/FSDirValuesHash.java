package com.wm.util.queue;

import com.wm.util.Values;
import com.wm.util.queue.resources.ValuesHashExceptionBundle;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The FSDirValuesHash class implements the DirValuesHash interface
 * to manage a persistent directory of ValuesHash objects stored in 
 * a FileSystem.
 * 
 * It allows for creation, deletion and retrieval of ValuesHash objects.
 *
 * It is highly recommended for users to create multiple FSDirValuesHash
 * objects with relatively few entries per hashtable. The number of objects 
 * is proportional to the number of ValuesHash objects managed which in turn
 * depends on the strategy used by users to spread the values across the 
 * ValuesHash objects. Note that, the memory requirement for each object 
 * is relatively high depending on the size of the persistent index file. 
 */
public class FSDirValuesHash implements DirValuesHash {
    /**
     * Two indexes stay in step: the persisted one maps each key to Values holding its filename,
     * the Hashtable maps each key to its open entry.
     */
    FSValuesHash _dirIdxVHash = null;     // FS directory VH
    Hashtable    _dirIdx = null;       // memory directory index
    String       _rootpath = null;     // directory root path
    File         _rootfile = null;     // directory root File
    /**
     * New entries read this in initParent, so it also applies to hashtables created later.
     */
    boolean      _syncWrites = false;

    static final String DIRVALUEHASH_PERSIST = "DirValuesHash.dat";
    static final String FSVH_FILENAME_KYWD = "filename";


    /**
     * Constructs a Filesystem directory of ValuesHash objects
     *
     * @param root name of root directory
     */
    private FSDirValuesHash(String root)
                 throws IOException, ValuesHashException
    {
	// A null root means the current directory.
	if (root == null)
	    _rootpath = new String("."+File.separatorChar);
	else
	    _rootpath = root;

	_rootfile = new File(_rootpath);
	// ensure directory exists
	if (!_rootfile.exists())
	    _rootfile.mkdirs();

	_dirIdx = new Hashtable();

	// The index must be open before readIndex rebuilds _dirIdx from it.
	_dirIdxVHash = FSValuesHash.create(_rootfile, DIRVALUEHASH_PERSIST);

	// read current directory entries
	readIndex();
    }
    /**
     * Create a persistent value hash directory based on the supplied filesystem
     * context root.
     *
     * @param context root directory name
     * @exception IOException an I/O error has occurred
     * @return DirValuesHash a Directory of multiple hashtables
     */
    public static FSDirValuesHash create(String context) throws IOException,ValuesHashException {
	return new FSDirValuesHash(context);
    }

    /**
     * Creates a new ValuesHash hashtable.
     *
     * @param vhkey hashtable name
     * @exception ValuesHashException illegal operation on indexset
     * @return ValuesHash a persistent ValuesHash
     */
    public ValuesHash createValuesHash(String vhkey)
         throws ValuesHashException
    {
	FSDirHashEntry newentry = null;
	// Names must be 1 to 65533 characters; delete and get apply the same check.
	if ((vhkey == null) || (vhkey.length() == 0) || (vhkey.length() >= 65534)) {
            throw new ValuesHashException( ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_INVALID_KEY, "" );
	}
        // The duplicate check, file creation and both index updates share one lock, so two callers
        // cannot register the same name.
        synchronized (this) {
          try {
            if (_dirIdx.containsKey(vhkey)) {
                throw new ValuesHashException( ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_DUPLICATE_KEY, "" );
            }
            // Creates and opens the new file; an IOException here leaves both indexes unchanged.
            newentry = new FSDirHashEntry(this, vhkey);

            // Ensure persistence
            // add <key, obj={filename}> entry
            // to a protected dirIdexVH
            Values v = new Values();
            v.put(FSVH_FILENAME_KYWD, newentry.getFilename());
            // The persisted index is written before the memory index, so _dirIdx never holds a
            // name that failed to persist.
            _dirIdxVHash.put(vhkey, v);

            // Add entry to in mem. hastable
            _dirIdx.put(vhkey, newentry);
          } catch (IOException ex) {
              throw new ValuesHashException(ex);
          } catch (ValuesHashException ex) {
              // The index put reports its IOException as a ValuesHashException.
              if (newentry != null) {
                  newentry.delete();
              }
              throw ex;
          } 
	}

        // The caller gets the same open ValuesHash the directory holds.
        return newentry._valuesHash;
    }

    /**
     * Deletes a ValuesHash hashtable.
     *
     * @param vhkey hashtable name
     * @exception ValuesHashException illegal operation on indexset
     */
    public void delete(String vhkey)
         throws ValuesHashException
    {
	if ((vhkey == null) || (vhkey.length() == 0) || (vhkey.length() >= 65534)) {
            throw new ValuesHashException( ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_INVALID_KEY, "" );
	}
        synchronized (this) {
          // An unknown name throws here, while get returns null.
          FSDirHashEntry entry = (FSDirHashEntry) _dirIdx.get(vhkey);
          if (entry == null) {
              throw new ValuesHashException( ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_NO_VALUESHASH_FOUND, "" );
          }

          // Ensure persistence
          _dirIdxVHash.remove(vhkey);

          // Remove entry from in mem. hashtable
          _dirIdx.remove(vhkey );
          entry.delete();
        }
    }

    /**
     * Verifies that a fileName exists.
     *
     * @param fname filename to search for
     * @return boolean true if found, else false
     */
    private boolean exists(String fname ) {
        return new File( _rootfile, fname ).exists();
    }

    /**
     * Returns a ValuesHash hashtable.
     *
     * @param vhkey hashtable name
     * @exception ValuesHashException illegal name 
     * @return ValuesHash null if not found, else a ValuesHash object
     */
    public ValuesHash get(String vhkey)
         throws ValuesHashException
    {
      // Invalid names throw; a valid but unknown name returns null.
      synchronized (this) {
	if ((vhkey == null) || (vhkey.length() == 0) || (vhkey.length() >= 65534)) {
            throw new ValuesHashException( ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_INVALID_KEY, "" );
	}
        FSDirHashEntry entry = (FSDirHashEntry) _dirIdx.get(vhkey);
        if (entry == null) {
	    return null;
        } else 
	    return entry._valuesHash;
      }
    }

    /**
     * Returns an enumeration of the ValuesHash names
     *
     * @return enumeration of ValuesHash
     */
    public Enumeration keys() {
        // Lists the memory index, which after construction matches the persisted one.
        return _dirIdx.keys();
    }

    /**
     * Reads the entries in the valuesHash index
     */
    private void readIndex()
         throws IOException, ValuesHashException
    {
	// Every persisted name must point to an existing file under the root; a missing file stops
	// construction with the filename and name as arguments. Null values are skipped.
	Enumeration enumeration = _dirIdxVHash.keys();
	while (enumeration.hasMoreElements()) {
	    String key = (String) enumeration.nextElement();
	    Values v = _dirIdxVHash.get(key);
	    if (v != null) {
		String fname = v.getString(FSVH_FILENAME_KYWD);
		if (!exists(fname)) {
                  Object[] args = new Object[] { fname, key };
                  throw new ValuesHashException( ValuesHashExceptionBundle.class, ValuesHashExceptionBundle.VH_DIRVH_CORRUPTED, "", args );
		}
		FSDirHashEntry e = new FSDirHashEntry(this, key, fname);

		// add entry to in mem. hash table
		_dirIdx.put(key, e);
	    }
	}
    }

    /**
     * Turns on or off synchronous writes of updates.
     *
     * @param sync setting for syncWrites
     */
    public void setSyncWrites(boolean sync) {
	// The flag is stored first for later entries, then pushed to the index and every open entry.
	_syncWrites = sync;
	_dirIdxVHash.setSyncWrites(sync);

	Enumeration enumeration = _dirIdx.elements();
	while (enumeration.hasMoreElements()) {
	    FSDirHashEntry entry = (FSDirHashEntry) enumeration.nextElement();
	    entry.setSyncWrites(sync);
	}
    }

    /**
     * Returns the number of elements in indexset
     *
     * @return number of elements in set
     */
    public int size() {
        return _dirIdx.size();
    }

    /**
     * Display a description of this directory
     *
     * @return String description
     */
    public String toString() {
	return new StringBuffer("(memory index entries=").append(_dirIdx.size()).append(", initial context=").append(_rootpath).append(")").toString();
    }
}
