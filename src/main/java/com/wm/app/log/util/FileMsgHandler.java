package com.wm.app.log.util;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.JournalLogManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

/**
 * Writes each entry's message as one UTF-8 line, either to a named file or to a supplied stream.
 */
public class FileMsgHandler
	implements JournalLogHandler
{
    JournalLogManager _logMan;
    JournalLogConsumer _logCon;

    /**
     * Set only when this handler opens the file itself. It stays null with the OutputStream
     * constructor.
     */
    FileOutputStream _fos = null;
    OutputStream _os = null;
    OutputStreamWriter _osw = null;

    String _newLine;
    boolean _notifySent = false;

    public FileMsgHandler(JournalLogManager man, String fname)
	    throws IOException
    {
        this(man, fname, false);
    }
    public FileMsgHandler(JournalLogManager man, String fname, boolean append)
            throws IOException
    {
	_fos = new FileOutputStream(fname, append);
	init(man, _fos);
    }
    /**
     * destroy closes os together with the writer; System.out and System.err are only flushed.
     */
    public FileMsgHandler(JournalLogManager man, OutputStream os)
	    throws IOException
    {
	init(man, os);
    }

    private void init(JournalLogManager man, OutputStream os)
	    throws IOException
    {
	_logMan = man;
	_logCon = _logMan.createConsumer();
	_logCon.setListener(new JournalLogListener() {
		public void processEntry(JournalLogEntry entry) {
		    handleEntry(entry);
		}
	    });
	_os = os;
	_osw = new OutputStreamWriter(os, "UTF-8");
	// Uses the platform line separator, or "\n" if the property is missing.
	_newLine = System.getProperty("line.separator", "\n");
    }
    public void destroy() {
	_logCon.setListener(null);
	synchronized (this) {
        try {
          if (_os == System.out || _os == System.err) _osw.flush(); else _osw.close();
        } catch (IOException ie) {}
	_osw = null;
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

    private synchronized void handleEntry(JournalLogEntry entry) {
	try {
	    if (_osw == null) {
		return;
	    }
	    _osw.write(entry.getMessage());
	    _osw.write(_newLine);
            // Flushed per entry so each line reaches the stream without waiting for destroy.
            _osw.flush();
	    // A successful write re-arms notification, so only the first failure in a run of
	    // consecutive failures is reported.
	    _notifySent = false;
	} catch (IOException ie) {
	    if (!_notifySent) {
		_notifySent = true;
		_logCon.failureNotify(ie);
	    }
	}
    }
}
