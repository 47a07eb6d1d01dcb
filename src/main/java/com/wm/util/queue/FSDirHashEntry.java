package com.wm.util.queue;

import java.io.File;
import java.io.IOException;

/**
 * Class FSDirHashEntry 
 * In memory structure used to access ValuesHash persistent files.
 */
class FSDirHashEntry {
    String   _key = null;
    String   _filename = null;
    FSValuesHash   _valuesHash = null;
    FSDirValuesHash _parent = null;
    File _vhFile = null;
    private static long _lastStamp = 0;

    /**
     * Returns the current millisecond count, raised past the last one given out.
     */
    private static synchronized long nextStamp() {
	long now = System.currentTimeMillis();
	if (now <= _lastStamp)
	    now = _lastStamp + 1;
	_lastStamp = now;
	return now;
    }

    /**
     * Constructs a new ValuesHash file.
     *
     * @param parent Directory valuesHash object
     * @param key key name
     */
    public FSDirHashEntry(FSDirValuesHash parent, String key) throws IOException
    {
	_key = key;
	_parent = parent;
	// The name is "VH" followed by the current millisecond count, kept distinct from earlier names.
	_filename = new StringBuffer("VH").append(new Long(nextStamp()).toString()).toString();

	// Without a parent no file is opened; setParent opens it later.
	if (_parent != null)
	    initParent();
    }

    /**
     * Constructs a valuesHash object
     *
     * @param parent Directory valuesHash object
     * @param key key name
     * @param filename file name of a ValuesHash file
     */
    public FSDirHashEntry(FSDirValuesHash parent, String key, String filename) throws IOException
    {
	_key = key;
	_parent = parent;
	_filename = filename;
	if (_parent != null)
	    initParent();
    }

    /**
     * Deletes the entry. Release all resources.
     */
    public void delete() {
        // Needs an entry that was opened under a parent. A close failure is ignored so the file is
        // still removed, and afterwards toString reports no key.
        _key = null;
        try {
          _valuesHash.close();
        } catch (IOException io) {
          // nothing to do
        }
        _valuesHash = null;
        _vhFile.delete();
        _vhFile = null;
        _filename = null;
    }

    /**
     * Gets the file name of this ValuesHash file.
     *
     * @return name of file
     */
    public String getFilename() {
	return _filename;
    }

    /**
     * Returns the key represented by this entry
     *
     * @return key name
     */
    public String getKey() {
	return _key;
    }

    /**
     * Creates the ValuesHash object for this entry
     */
    private void initParent()
                 throws IOException
    {
	// The File is kept so delete removes the same file that create opened under the parent root.
	_vhFile = new File(_parent._rootfile, _filename);
	_valuesHash = FSValuesHash.create(_parent._rootfile, _filename);

	// Only a true setting is copied; otherwise the ValuesHash keeps its own default.
	if (_parent._syncWrites)
	    _valuesHash.setSyncWrites(_parent._syncWrites);
    }

    /**
     * Sets the parent of this entry
     *
     * @param parent The valuesHash parent directory
     */
    public void setParent(FSDirValuesHash parent) throws IOException
    {
	_parent = parent;
	// A deleted entry has no filename, so it is never reopened here.
	if ((_parent != null) && (_filename != null))
	    initParent();
    }

    /**
     * Turns on or off synchronous writes of updates.
     *
     * @param sync setting for syncWrites
     */
    public void setSyncWrites(boolean sync) {
	// Needs an opened entry.
	_valuesHash.setSyncWrites(sync);
    }

    /**
     * Display a description of this entry
     *
     * @return String description
     */
    public String toString() {
	if (_key == null) {
	    return "key=[:no key]";
	} else {
	    return new StringBuffer("key=[").append(_key).append("], filename=[").append(_filename).append("]").toString();
	}
    }
}
