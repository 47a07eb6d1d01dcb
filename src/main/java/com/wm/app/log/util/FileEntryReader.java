package com.wm.app.log.util;

import com.wm.app.log.JournalLogEntry;
import com.wm.io.codec.CodecException;
import com.wm.io.codec.IObjectReferer;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.codec.SimpleReferenceManager;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads entries written by FileEntryHandler and returns only those that pass the level and product
 * filters.
 */
public class FileEntryReader
{
    FileInputStream _input;

    BinaryCodec _codec;
    IObjectReferer _referrer;

    int _filterLevel;
    Hashtable _filterIds;

    // Stored for a product added without majors: any major of that product passes.
    private static final int[] ANY_MAJOR = new int[0];

    public FileEntryReader(FileInputStream input) {
	_input = input;

	_codec = new BinaryCodec();
	_referrer = new SimpleReferenceManager();

	// MAX_VALUE lets every level through. A null _filterIds means no product filter.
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
	// null when no product filter is set, as for the consumers' getFilterProductIds
	if (_filterIds == null)
	    return null;
	return (Hashtable)_filterIds.clone();
    }

    public JournalLogEntry nextEntry()
	    throws IOException, CodecException
    {
	JournalLogEntry res = null;

	try {
	    // Entries that fail the filter are skipped. EOF ends the stream with a null result, and
	    // any other IOException propagates.
	    while(true) {
		res = (JournalLogEntry)_codec.decode(_input, _referrer);
		if (passesFilter(res.getProductId(), res.getMajor(),
			res.getLevel()))
		    break;
	    }
	} catch (IOException ie) {
	    if (ie instanceof EOFException)
		res = null;
	    else
		throw ie;
	}

	return res;
    }
    /**
     * The level must not exceed _filterLevel; with a filter of 2, a level-3 entry is rejected.
     * Under a product filter, the product must be listed, and if majors are given, the entry's
     * major must equal one of them.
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
