package com.wm.app.log.util;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.JournalLogManager;
import com.wm.io.codec.CodecException;
import com.wm.io.codec.IObjectReferer;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.codec.SimpleReferenceManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Writes each entry in BinaryCodec form to one file and flushes after every entry. FileEntryReader
 * reads this format.
 */
public class FileEntryHandler
	implements JournalLogHandler
{
    JournalLogManager _logMan;
    JournalLogConsumer _logCon;

    String _filename;
    FileOutputStream _fos = null;

    BinaryCodec _codec;
    IObjectReferer _referrer;
    boolean _notifySent = false;

    public FileEntryHandler(JournalLogManager man, String fname)
            throws IOException
    {
        this(man, fname, false);
    }
    public FileEntryHandler(JournalLogManager man, String fname, boolean append)
            throws IOException
    {
	_logMan = man;
	_logCon = _logMan.createConsumer();
	_logCon.setListener(new JournalLogListener() {
		public void processEntry(JournalLogEntry entry) {
		    handleEntry(entry);
		}
	    });

	_filename = fname;
	try {
	    _fos = new FileOutputStream(_filename, append);
	} catch (IOException ie) {
	    _logCon.setListener(null);
	    throw ie;
	}

	_codec = new BinaryCodec();
	// One referrer serves the whole file. FileEntryReader likewise keeps a single referrer for its
	// whole stream.
	_referrer = new SimpleReferenceManager();
    }
    public void destroy() {
	_logCon.setListener(null);
	synchronized (this) {
        try {
          _fos.close();
        } catch (IOException ie) {}
	_fos = null;
	}
    }
    public void setFilterLevel(int level) {
	_logCon.setFilterLevel(level);
    }
    public void addFilterProductId(String productId) {
	_logCon.addFilterProductId(productId);
    }
    public void addFilterProductId(String productId, int[] majors) {
	_logCon.addFilterProductId(productId, majors);
    }
    public void removeFilterProductId(String productId) {
	_logCon.removeFilterProductId(productId);
    }
    public int getFilterLevel() {
	return _logCon.getFilterLevel();
    }
    public Hashtable getFilterProductIds() {
	return _logCon.getFilterProductIds();
    }

    /**
     * Synchronized so that encodes from concurrent deliveries don't interleave in the file.
     */
    private synchronized void handleEntry(JournalLogEntry entry) {
	try {
	    if (_fos == null) {
		return;
	    }
	    _codec.encode(entry, _fos, _referrer);
            _fos.flush();
	    // Both failure kinds share _notifySent, so only the first failure after a success is
	    // reported. The next success re-arms it.
	    _notifySent = false;
	} catch (IOException ie) {
	    if (!_notifySent) {
		_notifySent = true;
		_logCon.failureNotify(ie);
	    }
	} catch (CodecException ce) {
	    if (!_notifySent) {
		_notifySent = true;
		_logCon.failureNotify(ce);
	    }
        }
    }
}
