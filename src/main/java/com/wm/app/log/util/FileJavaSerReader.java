package com.wm.app.log.util;

import com.wm.app.log.JournalLogEntry;
import com.wm.util.BasisIOException;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;

/**
 * Reads entries written by FileJavaSerHandler, applying the same level and product filter rules as
 * FileEntryReader.
 */
public class FileJavaSerReader
{
    FileInputStream _input;
    ObjectInputStream _ois;

    int _filterLevel;
    Hashtable _filterIds;

    // Stored for a product added without majors: any major of that product passes.
    private static final int[] ANY_MAJOR = new int[0];

    public FileJavaSerReader(FileInputStream input)
	    throws IOException {
        _input = input;
	// ObjectInputStream reads the stream header here, so an empty file or one not in serialization
	// format fails in the constructor.
	_ois = new ObjectInputStream(input);

	_filterLevel = Integer.MAX_VALUE;
	_filterIds = null;
    }
    public void setFilterLevel(int level) {
	_filterLevel = level;
    }
    public void addFilterProductId(String id) {
	if (_filterIds == null)
	    _filterIds = new Hashtable();
	_filterIds.put(id, ANY_MAJOR);
    }
    public void addFilterProductId(String id, int[] majors) {
	if (_filterIds == null)
	    _filterIds = new Hashtable();
	_filterIds.put(id, majors);
    }
    public void removeFilterProductId(String id) {
	if (_filterIds != null)
	    _filterIds.remove(id);
    }
    public Hashtable getFilterProductIds() {
	return (_filterIds == null) ? null : (Hashtable)_filterIds.clone();
    }

    public JournalLogEntry nextEntry()
	    throws IOException {
	JournalLogEntry res = null;

        try {
            // Entries that fail the filter are skipped. EOF ends the stream with a null result,
            // and any other IOException propagates.
            while(true) {
                res = (JournalLogEntry)_ois.readObject();
                if (passesFilter(res.getProductId(), res.getMajor(),
                        res.getLevel()))
                    break;
            }
        } catch (IOException ie) {
	    if (ie instanceof EOFException)
		res = null;
	    else
		throw ie;
        } catch (ClassNotFoundException ce) {
	    throw new BasisIOException("BAC.0002.0000",
		    "com.wm.resources.CoreExcpMsgs", ce);
        }
	return res;
    }
    /**
     * The level must be at or below _filterLevel. A listed product passes, and if majors are
     * given, its major must also match one of them.
     */
    boolean passesFilter(String prodId, int major, int level) {
	boolean res = false;
	if (level <= _filterLevel) {
	    if (_filterIds == null) {
		res = true;
	    } else if (_filterIds.containsKey(prodId)) {
		int[] majors = (int[])_filterIds.get(prodId);
		if (majors != null && majors != ANY_MAJOR) {
		    for (int index = 0; index < majors.length; index++) {
			if (majors[index] == major) {
			    res = true;
			    break;
			}
		    }
		} else {
		    res = true;
		}
	    }
	}
	return res;
    }
}
