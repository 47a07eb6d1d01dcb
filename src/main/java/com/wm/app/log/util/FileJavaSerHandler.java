package com.wm.app.log.util;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.JournalLogManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Writes each entry with Java serialization to one file and flushes after every entry.
 * FileJavaSerReader reads this format.
 */
public class FileJavaSerHandler
	implements JournalLogHandler
{
    JournalLogManager _logMan;
    JournalLogConsumer _logCon;

    String _filename;
    FileOutputStream _fos = null;
    ObjectOutputStream _oos;
    boolean _notifySent = false;

    public FileJavaSerHandler(JournalLogManager man, String fname)
            throws IOException
    {
        this(man, fname, false);
    }
    public FileJavaSerHandler(JournalLogManager man, String fname, boolean append)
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
	    // ObjectOutputStream writes a stream header when it is constructed, unless appending to a
	    // non-empty file. FileJavaSerReader reads one header when it is constructed. An appended
	    // stream starts with a reset instead, so the reader drops the handles of the earlier entries.
	    final boolean skipHeader = append && _fos.getChannel().size() > 0;
	    _oos = new ObjectOutputStream(_fos) {
		    protected void writeStreamHeader() throws IOException {
			if (skipHeader) reset(); else super.writeStreamHeader();
		    }
		};
	} catch (IOException ie) {
	    _logCon.setListener(null);
	    throw ie;
	}
    }
    public void destroy() {
	_logCon.setListener(null);
	synchronized (this) {
        try {
          // Closing _oos also closes _fos.
          _oos.close();
        } catch (IOException ie) {}
	_fos = null;
	_oos = null;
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
     * Synchronized so that objects from concurrent deliveries don't interleave. A successful write
     * re-arms failure notification.
     */
    private synchronized void handleEntry(JournalLogEntry entry) {
	try {
	    if (_oos == null) {
		return;
	    }
	    _oos.writeObject(entry);
	    _oos.reset();
           _oos.flush();
	    _notifySent = false;
	} catch (IOException ie) {
	    if (!_notifySent) {
		_notifySent = true;
		_logCon.failureNotify(ie);
	    }
	}
    }
}
