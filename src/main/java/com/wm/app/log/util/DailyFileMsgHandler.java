package com.wm.app.log.util;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.JournalLogManager;
import com.wm.util.io.DailyFileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

/**
 * Writes each entry's message as one UTF-8 line to a file named from _filenamePattern, and starts
 * a new file once the clock reaches _rollTime.
 */
public class DailyFileMsgHandler
	implements JournalLogHandler
{
    JournalLogManager _logMan;
    JournalLogConsumer _logCon;

    String _filenamePattern;
    String _filename;
    long _rollTime;

    FileOutputStream _fos = null;
    OutputStreamWriter _osw = null;

    String _newLine;
    boolean _notifySent = false;

    public DailyFileMsgHandler(JournalLogManager man, String fnamePattern)
            throws IOException
    {
        this(man, fnamePattern, false);
    }
    public DailyFileMsgHandler(JournalLogManager man, String fnamePattern, boolean append)
            throws IOException
    {
	_logMan = man;
	_logCon = _logMan.createConsumer();
	_logCon.setListener(new JournalLogListener() {
		public void processEntry(JournalLogEntry entry) {
		    handleEntry(entry);
		}
	    });

        _filenamePattern = fnamePattern;
        _filename = DailyFileUtil.generateFilename(_filenamePattern);
        _rollTime = DailyFileUtil.getMidnightTime();

	try {
	    _fos = new FileOutputStream(_filename, append);
	    _osw = new OutputStreamWriter(_fos, "UTF-8");
	} catch (IOException ie) {
	    _logCon.setListener(null);
	    throw ie;
	}

	_newLine = System.getProperty("line.separator", "\n");
    }
    /**
     * Detach the listener before closing the writer. Closing _osw also closes _fos.
     */
    public void destroy() {
	_logCon.setListener(null);
	synchronized (this) {
        try {
          _osw.close();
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

    /**
     * This name changes each time the file rolls.
     */
    public String getFilename() {
        return _filename;
    }

    private synchronized void handleEntry(JournalLogEntry entry) {
	try {
            if (_osw == null) {
                return;
            }
            long now = System.currentTimeMillis();
            // The roll check runs before the write, so the first entry at or after _rollTime goes
            // into the new file. The new stream is opened without append, so an existing file with
            // the new name is overwritten. If it cannot be opened, writing continues to the current
            // file and the roll is tried again on the next entry.
            if (now >= _rollTime) {
                String filename = DailyFileUtil.generateFilename(_filenamePattern);
                FileOutputStream fos = null;
                try { fos = new FileOutputStream(filename); }
                catch (IOException openEx) {}
                if (fos != null) {
                    OutputStreamWriter oldOsw = _osw;
                    _filename = filename;
                    _rollTime = DailyFileUtil.getMidnightTime();
                    _fos = fos;
                    _osw = new OutputStreamWriter(_fos, "UTF-8");
                    try { oldOsw.close(); }
                    catch (IOException closeEx) {}
                }
            }
	    _osw.write(entry.getMessage());
	    _osw.write(_newLine);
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
