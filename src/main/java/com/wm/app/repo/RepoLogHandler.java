package com.wm.app.repo;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.JournalLogManager;
import com.wm.util.JournalLogger;
import com.wm.util.io.DailyFileUtil;
import com.wm.util.sync.SimpleQueue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

/** 
 * Server Journal logging item.
 * @see com.wm.app.log.JournalLogHandler
 * @see com.wm.app.log.JournalLogConsumer
 */
public class RepoLogHandler implements JournalLogHandler
{
  /**
   * Journal manager that supplies the consumer created below; the consumer delivers entries to
   * this handler through its listener.
   */
  JournalLogManager _logMan;
  JournalLogConsumer _logCon;
  String _filenamePattern;
  String _filename;
  long _rollTime;
  FileOutputStream _fos = null;
  OutputStreamWriter _osw = null;
  String _newLine;
  boolean _notifySent = false;
  ClassLoader _loader = null;
  SimpleQueue _queue = null;
  LogThread _logThread;
  int _destroyState = 0;
  
  /**
   * Constructor.
   * @param logMan             The JournalLogManager that will create this consumer.
   * @param filenamePattern    A filename for a Locale-based date pattern to
   *                           be used to make the filename.
   *                           Note that the handler writes to the
   *                           standard out stream if the filename is <b>null</b>.
   * @exception IOException    If unable to create the log output file.
   */
  public RepoLogHandler(JournalLogManager logMan, String filenamePattern)
    throws IOException
  {
    this(logMan, filenamePattern, false);
  }

  /**
   * Constructor.
   * @param logMan             The JournalLogManager that will create this consumer.
   * @param filenamePattern    A filename for a Locale-based date pattern to
   *                           be used to make the filename.
   *                           Note that the handler writes to the
   *                           standard out stream if the filename is <b>null</b>.
   * @param append             Append to existing file.  Normal operation is to always
   *                           create a new empty file at startup and <b>not</b>
   *                           append to existing files.
   * @exception IOException    If unable to create the log output file.
   */
  public RepoLogHandler(JournalLogManager logMan, String filenamePattern, boolean append)
    throws IOException
  {
    this(logMan, filenamePattern, append, true);
  }

  /**
   * Constructor.
   * @param logMan             The JournalLogManager that will create this consumer.
   * @param filenamePattern    A filename for a Locale-based date pattern to
   *                           be used to make the filename.
   *                           Note that the handler writes to the
   *                           standard out stream if the filename is <b>null</b>.
   * @param append             Append to existing file.  Normal operation is to always
   *                           create a new empty file at startup and <b>not</b>
   *                           append to existing files.
   * @param queued             Queue up writes or write directly.
   * @exception IOException    If unable to create the log output file.
   */
  public RepoLogHandler(JournalLogManager logMan, String filenamePattern, boolean append, boolean queued)
    throws IOException
  {
    _logMan = logMan;
    _logCon = _logMan.createConsumer();
    _filenamePattern = filenamePattern;
    if (_filenamePattern != null)
    {
      // The file name comes from the pattern for the current day, and _rollTime marks the next
      // midnight, after which handleEntry1 switches to a new file.
      _filename = DailyFileUtil.generateFilename(_filenamePattern);
      _rollTime = DailyFileUtil.getMidnightTime();
      // The file is opened once here and kept open until rollover or destroy().
      _fos = new FileOutputStream(_filename, append);
      _osw = new OutputStreamWriter(_fos, "UTF-8");
    }
    else
    {
      // With no pattern, output goes to standard out in the platform default encoding, and
      // rollover never happens because handleEntry1 tests _filenamePattern first.
      _osw = new OutputStreamWriter(System.out);
    }
    _newLine = System.getProperty("line.separator", "\n");
    if (queued)
    {
      _queue = new SimpleQueue();
      // Caps the queue at 8192 entries.
      _queue.setMax(8192);
      _logThread = new LogThread(this);
      _logThread.start();
    }
    // The listener is registered last, so entries arrive only after the writer and, in queued
    // mode, the log thread exist.
    _logCon.setListener(
      new JournalLogListener()
      {
        /** Invoked when an entry is put in the buffer. */
        public void processEntry(JournalLogEntry entry)
        {
          handleEntry(entry);
        }
      });
  }

  /**
   * Add a product ID filter.
   * @param prodId  The product ID.
   */
  public void addFilterProductId(String prodId)
  {
    _logCon.addFilterProductId(prodId);
  }

  /**
   * Add a product ID filter restricted to the given major codes.
   * @param prodId  The product ID.
   * @param majors  The major codes.
   */
  public void addFilterProductId(String prodId, int[] majors)
  {
    _logCon.addFilterProductId(prodId, majors);
  }

  /**
   * Stop the log thread, detach the listener and close the output stream.
   */
  public void destroy()
  {
    // The thread is stopped first: shutdown() returns only once the queue is drained, so queued
    // entries are written before the writer is closed.
    if(_logThread!=null){
    	_logThread.shutdown();
    }
    if (_logCon!=null)
      _logCon.setListener(null);
    synchronized (this)
    {
      try {if (_osw!=null) { if (_filenamePattern!=null) _osw.close(); else _osw.flush(); }}
      catch (IOException ioe) {}
      _osw = null;
      _fos = null;
    }
  }

  /**
   * Get the name of this log handler's target.
   *
   * @returns the filename.
   */
  public String getFilename()
  {
    return _filename;
  }

  /**
   * Get the current filter level.
   * The <i>filter level</i> determines the severity of the log
   * messages written to the output stream.
   * @returns   The filter level.
   */
  public int getFilterLevel()
  {
    return _logCon.getFilterLevel();
  }

  /**
   * Gets the registered product id's.
   * @returns filter product id's.
   */
  public Hashtable getFilterProductIds()
  {
    return _logCon.getFilterProductIds();
  }

  /**
   * Handler for log consumer events.
   * @param entry   The log entry.
   */
  private synchronized void handleEntry(JournalLogEntry entry)
  {
    // put entry on queue
    if (_queue!=null)
    _queue.enq(entry);
    else
    handleEntry1(entry);
  }
  
  /**
   * Writes the log entry, rolling over to a new file after midnight.
   * @param entry   The log entry.
   */
  private void handleEntry1(JournalLogEntry entry)
  {
    try
    {
      // an entry that arrives during or after destroy is dropped
      if (_osw==null) return;
      // Rollover runs only for file output, on the first entry at or after _rollTime, not at
      // midnight itself.
      if (_filenamePattern!=null && System.currentTimeMillis()>=_rollTime)
      {
        String filename = DailyFileUtil.generateFilename(_filenamePattern);
        // A rolled-over file is always opened fresh, never appended, whatever append flag the
        // constructor received. If it cannot be opened, writing continues to the current file
        // and rollover is tried again on the next entry.
        FileOutputStream fos = null;
        try { fos = new FileOutputStream(filename); }
        catch (IOException openEx) {}
        if (fos != null)
        {
          OutputStreamWriter oldOsw = _osw;
          _filename = filename;
          _rollTime = DailyFileUtil.getMidnightTime();
          _fos = fos;
          _osw = new OutputStreamWriter(_fos, "UTF-8");
          try { oldOsw.close(); }
          catch (IOException closeEx) {}
        }
      }
      // Uses the system class loader, set on first use and then reused.
      if (_loader==null) _loader = ClassLoader.getSystemClassLoader();
      String msg = entry.getMessage(_loader, JournalLogger.getDateFormat());
      _osw.write(msg);
      _osw.write(_newLine);
      // Flushes after every entry, so a line is on disk or stdout before the next one is handled.
      _osw.flush();
      _notifySent = false;
    }
    catch (IOException ioe)
    {
      // Only one failure notification is sent per run of consecutive failures; a successful write
      // rearms it.
      if (!_notifySent)
      {
        _notifySent = true;
        _logCon.failureNotify(ioe);
      }
    }
  }

  /**
   * Remove a product ID filter.
   * @param prodId  The product ID.
   */
  public void removeFilterProductId(String prodId)
  {
    _logCon.removeFilterProductId(prodId);
  }

  /**
   * Set the filter level.
   * The <i>filter level</i> determines the severity of the log
   * messages written to the output stream.
   * @param level      The filter level.
   */
  public void setFilterLevel(int level)
  {
    _logCon.setFilterLevel(level);
  }

  /**
   * Background writer used only in queued mode; it drains the handler's queue into handleEntry1.
   */
  private static class LogThread extends Thread
  {
  	private final RepoLogHandler handler;
  	volatile int shutdownState;

    LogThread(RepoLogHandler handler)
    {
    	this.handler=handler;
        shutdownState = 0;
    setName("Log Thread");
    }   

    public void run()
    {
      // Minimum priority lets logging yield to request threads.
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      while (true)
      {
        // shutdownState is 0 while running, 1 while draining after shutdown(), and 2 once run()
        // exits. The thread exits only when shutdown has been requested and the queue is empty.
        if (shutdownState==1 && handler._queue.isEmpty())
        {
          // clean up and exit
          shutdownState = 2;
          return;
        }
        // A null entry, such as the one shutdown() enqueues, is skipped, so the loop goes back to
        // the exit check.
        JournalLogEntry entry = (JournalLogEntry)handler._queue.deq();
        if (entry!=null)
        handler.handleEntry1(entry);
      }
    }
    
    public void shutdown()
    {
      shutdownState = 1;
      // kick thread to complete shutdown
      handler._queue.enq(null);
      // Spins until run() sets state 2, so the caller waits for the drain to finish.
      while (shutdownState == 1) {
        Thread.yield();
      }
    }    
  }
}
