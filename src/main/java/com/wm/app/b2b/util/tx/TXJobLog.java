package com.wm.app.b2b.util.tx;

import com.wm.app.b2b.util.tx.resources.TXJobExceptionBundle;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;
import com.wm.util.xform.DateTimeDT;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * TXJobLog writes time-stamped job manager messages to a log file,
 * an <code>OutputStream</code> or a <code>Writer</code>.
 */
public class TXJobLog {

    /**
     * Message ids handed to JournalLogger by this class.
     */
    public final static int TRXJOB0007 = 7;
    public final static int TRXJOB0008 = 8;
    public final static int TRXJOB0009 = 9;
    public final static int TRXJOB0089 = 89;
    public final static int TRXJOB0090 = 90;
    public final static int TRXJOB0091 = 91;
    public final static int TRXJOB0092 = 92;
    public final static int TRXJOB0093 = 93;
    public final static int TRXJOB0094 = 94;
    public final static int TRXJOB0095 = 95;
    public final static int TRXJOB0096 = 96;
    public final static int TRXJOB0097 = 97;
    public final static int TRXJOB0098 = 98;
    public final static int TRXJOB0099 = 99;
    public final static int TRXJOB0100 = 100;
    public final static int TRXJOB0101 = 101;
    public final static int TRXJOB0102 = 102;
    private static final String selfName = "TXJobLog";
    private String logPath;
    private TXLogType logType;
    private boolean userStream;
    private boolean userWriter;
    private boolean customStream;
    /**
     * Date format read once at construction; write() falls back to epoch milliseconds when it is
     * null.
     */
    private String gDateFormat;
    private static final String newLine = System.getProperty("line.separator");

    /**
     * Creates a TXJobLog for the <code>OutputStream</code>.
     * <p>
     * <i>Note:</i> - The resetFile() method cannot be
     * used with logs created with a stream.
     *
     * @param stream           an <code>OutputStream</code>
     */
    public TXJobLog(OutputStream stream) {
        if (stream == null) {
            JournalLogger.logError(TRXJOB0089, 63);
            throw new TXJobIllegalArgumentException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_NO_STREAM_SPECIFIED, "");
        }

        gDateFormat = Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt");

        // Custom streams are allowed only when "watt.server.key" is absent at construction. The
        // flag is never recomputed, so setting the property later has no effect on this log.
        customStream = Config.getProperty("watt.server.key") == null;
        if (customStream) {
            JournalLogger.logDebugPlus(3, TRXJOB0008, 63);
        } else {
            JournalLogger.logDebugPlus(3, TRXJOB0009, 63);
        }
        // The stream stays owned by the caller: while customStream is true, close() will not close
        // it.
        logType = new TXLogStream(stream);
        userStream = true;
    }

    /**
     * Creates a TXJobLog for the <code>Writer</code>.
     *
     * @param writer           an <code>Writer</code>
     */
    public TXJobLog(Writer writer) {
        gDateFormat = Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt");

        if (writer == null) {
            JournalLogger.logError(TRXJOB0090, 63);
            throw new TXJobIllegalArgumentException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_NO_OUTPUT_WRITER, "");
        }

        customStream = Config.getProperty("watt.server.key") == null;
        if (customStream) {
            JournalLogger.logDebugPlus(3, TRXJOB0008, 63);
        } else {
            JournalLogger.logDebugPlus(3, TRXJOB0009, 63);
        }
        logType = new TXLogWriter(writer);
        userWriter = true;
    }

    /**
     * Creates a TXJobLog for the specified file.  If <code>logPath</code>
     * is <code>null</code> the log file is set to the classname of
     * this class plus a ".log" extension.
     *
     * @param logPath          the log file to which all messages will be written.
     */
    public TXJobLog(String logPath) throws TXJobException {
        gDateFormat = Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt");

        this.logPath = logPath;
        if (logPath == null) {
            // A null path becomes the class name plus ".log", e.g.
            // "com.wm.app.b2b.util.tx.TXJobLog.log", relative to the working directory.
            this.logPath = new StringBuffer(String.valueOf(getClass().getName())).append(".log").toString();
        }

        try {
            // logType is still null here, so the close() inside setFile returns at once.
            setFile();
        }
        catch (Throwable t) {
            JournalLogger.logError(TRXJOB0007, 63, t);
            // Any failure to open the file, including a bad path, is reported as TXJobException,
            // with the cause kept.
            throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_CREATE, "", t);
        }
    }

    /**
     * Closes the current log, unless it is a user-supplied stream or
     * writer while custom streams are allowed.
     */
    public void close() {
        if (logType == null) {
            return;
        }
        // userStream and userWriter are set by the constructors; setFile clears userWriter once
        // the log writes to a file it opened itself. When
        // either is set and custom streams are allowed, every later close() is skipped, including
        // the close inside setCustomStream, setCustomWriter and setFile.
        if (customStream && (userStream || userWriter)) {
            JournalLogger.logDebugPlus(3, TRXJOB0101, 63);
            return;
        }

        logType.close();
    }

    /**
     * For testing use.
     */
    public static void main(String args[]) {
        // Argument "r" deletes the test output files and exits; any other single argument runs
        // every scenario below.
        if (args.length != 1) {
            System.err.println("usage: TXJobLog (r | x)");
            System.exit(-1);
        }

        try {
            if (args[0].equals("r")) {
                File tFile = new File("main.log");
                tFile.delete();

                tFile = new File("reset.log");
                tFile.delete();

                tFile = new File("os1.log");
                tFile.delete();

                tFile = new File("os2.log");
                tFile.delete();

                tFile = new File("os3.log");
                tFile.delete();

                return;
            }

            TXJobLog log = new TXJobLog("main.log");
            log.write("Hello1 - main log");
            log.write("Hello2 - main log");

            log.resetFile("reset.log");
            log.write("Hello1 - reset log");
            log.write("Hello2 - reset log");

            log.close();

            FileOutputStream os = new FileOutputStream("os1.log");
            log = new TXJobLog(os);
            log.write("Hello1 - os1.log");
            log.write("Hello2 - os1.log");

            os = new FileOutputStream("os2.log");
            log.setCustomStream(os);
            log.write("Hello1 - os2.log");
            log.write("Hello2 - os2.log");

            log.close();

            os = new FileOutputStream("osw1.log");
            OutputStreamWriter osw = new OutputStreamWriter(os, EncUtil.getLogEncoding());
            log.setCustomWriter(osw);
            log.write("Hello1 - osw1.log");
            log.write("Hello2 - osw1.log");

            log.close();

            OutputStreamWriter tosw = new OutputStreamWriter(new FileOutputStream("osw2.log"), EncUtil.getLogEncoding());
            PrintWriter out = new PrintWriter(new BufferedWriter(tosw));
            log.setCustomWriter(out);
            log.write("Hello1 - osw2.log");
            log.write("Hello2 - osw2.log");

            log.close();

            // Try setting the Custom stream or writer the second
            // time in the creation of the TXJobLog.
            Config.setProperty("watt.server.key", "a");
            // With "watt.server.key" now set, this log has customStream false. setCustomStream is
            // expected to throw, and close() really closes os.
            os = new FileOutputStream("os3.log");
            log = new TXJobLog(os);
            log.write("Howdy1 - os3.log");
            // Writes go straight to the same stream the log uses, so lines interleave with the log
            // entries.
            os.write(newLine.getBytes());
            log.write("Howdy2 - os3.log");
            os.write(newLine.getBytes());
            try {
                log.setCustomStream(os);
            }
            catch (TXJobException ex) {
                System.out.println(new StringBuffer("Expected error = ").append(ex.getMessage()).toString());
            }
            log.close();
            os = null;
            try {
                log.setCustomStream(os);
            }
            catch (IllegalArgumentException ex) {
                System.out.println(new StringBuffer("Expected error = ").append(ex.getMessage()).toString());
            }

        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return;
    }

    /**
     * Creates (or changes to) a log which directs messages to the
     * specified <code>OutputStream</code>.  If the stream is
     * <code>null</code>, the log file is reopened.
     *
     * @param  stream          the stream to which all messages will be written
     */
    public void reset(OutputStream stream) throws TXJobException {
        // Unlike setCustomStream, there is no customStream check here. A null stream reopens
        // logPath, which is null for logs built from a stream or writer, so that reopen ends in
        // TXJobException.
        if (stream != null) {
            // Subject to close()'s ownership rule, so a caller's stream may be left open.
            close();

            logType = new TXLogStream(stream);
        }
        else {
            // default to a file
            try {
                setFile();
            }
            catch (Throwable t) {
                JournalLogger.logError(TRXJOB0091, 63);
                throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_RESET, "", t);
            }
        }
    }

    /**
     * Creates (or changes to) a log which directs messages to the
     * specified <code>Writer</code>.  If the writer is
     * <code>null</code>, the log file is reopened.
     *
     * @param  writer          the <code>Writer</code> to which all messages will be written
     */
    public void reset(Writer writer) throws TXJobException {
        // Same rules as reset(OutputStream), with a Writer as the target.
        if (writer != null) {
            close();

            logType = new TXLogWriter(writer);
        }
        else {
            // default to a file
            try {
                setFile();
            }
            catch (Throwable t) {
                JournalLogger.logError(TRXJOB0091, 63);
                throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_RESET, "", t);
            }
        }
    }

    /**
     * Reset the current log file.
     *
     * @param logPath          the log file to which all messages will be written.
     */
    public void resetFile(String logPath) throws TXJobException {
        // not allowed if specific stream was created
        if (userStream) {
            // Only userStream is checked; a log built from a Writer may still switch to a file.
            JournalLogger.logError(TRXJOB0092, 63);
            throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_USER_STREAM, "");
        }

        if (logPath == null) {
            JournalLogger.logError(TRXJOB0093, 63);
            throw new TXJobIllegalArgumentException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_NO_PATH_SPECIFIED, "");
        }

        // logPath is replaced before opening. If setFile fails, the previous log is already closed
        // and logPath keeps the new value.
        this.logPath = logPath;
        try {
            setFile();
            return;
        }
        catch (Throwable t) {
            JournalLogger.logError(TRXJOB0094, 63, t);
            throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_RESET_LOGFILE, "", t);
        }
    }

    /**
     * Set a <code>OutputStream</code> as the log to be used by the TXJobLog.
     * <p>
     * <i>Notes:</i>
     * <ul>
     * <li> - The entered <code>OutputStream</code> can not be null.
     * <li> - Not allowed when the <code>watt.server.key</code> property
     * was set at creation of this TXJobLog.
     * </ul>
     *
     * @param  stream          the stream to be used as the log for TXJobLog.
     */
    public void setCustomStream(OutputStream stream) throws TXJobException {
        // The null check comes first, so a null stream gives the illegal-argument error even when
        // custom streams are not allowed.
        if (stream == null) {
            JournalLogger.logError(TRXJOB0097, 63);
            throw new TXJobIllegalArgumentException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_NO_STREAM_SPECIFIED, "");
        }

        if (!customStream) {
            JournalLogger.logError(TRXJOB0098, 63);
            throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_NOT_CUSTOM_STREAM, "");
        }

        // The old target is closed before the switch, subject to close()'s ownership rule.
        close();

        logType = new TXLogStream(stream);
    }

    /**
     * Set a <code>Writer</code> as the log to be used by the TXJobLog.
     * <p>
     * <i>Notes:</i>
     * <ul>
     * <li>- The entered <code>Writer</code> can not be null.
     * <li>- Not allowed when the <code>watt.server.key</code> property
     * was set at creation of this TXJobLog.
     * </ul>
     *
     * @param  writer          the <code>Writer</code> to be used as the log for TXJobLog.
     */
    public void setCustomWriter(Writer writer) throws TXJobException {
        if (writer == null) {
            JournalLogger.logError(TRXJOB0099, 63);
            throw new TXJobIllegalArgumentException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_NO_OUTPUT_WRITER, "");
        }

        if (!customStream) {
            JournalLogger.logError(TRXJOB0100, 63);
            throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_NOT_CUSTOM_WRITER, "");
        }

        close();

        logType = new TXLogWriter(writer);
    }

    /**
     * Closes the current log and opens the file at <code>logPath</code>
     * in append mode as the new log.
     */
    private void setFile() throws Exception {
        try {
            // A failed close is only logged as a warning, so the new file still gets opened.
            close();
        }
        catch (Exception e) {
            JournalLogger.logWarning(TRXJOB0095, 63);
        }

        File file = new File(logPath);
        // Resolves relative names against the working directory; this can throw IOException, which
        // callers wrap.
        String path = file.getCanonicalPath();
        FileOutputStream fw = null;
        // Append mode keeps existing entries when the same path is reopened or reset.
        fw = new FileOutputStream(path, true);
        OutputStreamWriter w = null;
        // Encoded with the log-file encoding from EncUtil; TXLogStream instead encodes with
        // EncUtil.getLogBytes.
        w = new OutputStreamWriter(fw, EncUtil.getLogFileEncoding());
        logType = new TXLogWriter(w);
        userWriter = false;
        JournalLogger.logDebugPlus(3, TRXJOB0096, 63, path);
    }

    /**
     * Writes the given string to the log.
     *
     * @param      msg  message to be written to the log.
     */
    public void write(String msg) throws TXJobException {
        StringBuffer msgBuf;
        if (gDateFormat != null) {
            msgBuf = new StringBuffer(DateTimeDT.currentDate(gDateFormat, null));
        } else {
            msgBuf = new StringBuffer(Long.toString(System.currentTimeMillis()));
        }
        // Each entry is "<timestamp> <msg>" plus the platform line separator; e.g. "Hello" becomes
        // the date or millis, a space, "Hello", then the separator.
        msgBuf.append(" ").append(msg).append(newLine);
        boolean done = false;
        int tries = 0;
        // Only OutOfMemoryError is retried, with a 10 s sleep between tries. Failures at tries 0
        // to 31 give 32 attempts and about 310 s in total before TXJobException. An interrupt
        // during the sleep pushes tries past the limit, so the next OutOfMemoryError throws at
        // once.
        while (!done) {
            try {
                // In case of OutOfMemoryError, wait and try again
                logType.write(msgBuf.toString());
                done = true;
            } catch (OutOfMemoryError e) {
                if (tries > 30) {
                    JournalLogger.logError(TRXJOB0094, 63, e);
                    throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_WRITE, "", e);
                }
                else {
                    try {
                        Thread.sleep(10000);
                    }
                    catch (InterruptedException er) {
                        tries = 100;
                    }
                    tries++;
                }

            } catch (Throwable t) {
                JournalLogger.logError(TRXJOB0094, 63, t);
                throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_WRITE, "", t);
            }
        }
    }

    /**
     * Common target for the log, either a raw stream or a character writer.
     */
    private interface TXLogType {

        public void close();

        public void write(String msg) throws IOException;
    }

    private class TXLogStream implements TXLogType {

        private OutputStream oStream;

        public TXLogStream(OutputStream os) {
            oStream = os;
        }

        public void close() {
            // The stream is nulled after closing, so a second close is a no-op and a later write
            // fails with NullPointerException.
            if (oStream == null) {
                return;
            }
            try {
                // Locks on the stream object itself, so a close cannot run in the middle of a
                // write on the same stream.
                synchronized (oStream) {
                    oStream.close();
                    oStream = null;
                }
                JournalLogger.logDebugPlus(3, TRXJOB0102, 63);
            }
            catch (Exception e) {
                JournalLogger.logError(TRXJOB0094, 63, e);
            }
        }

        public void write(String msg) throws IOException {
            synchronized (oStream) {
                oStream.write(EncUtil.getLogBytes(msg));
                // Flushed after every message, so each entry reaches the target before write
                // returns.
                oStream.flush();
            }
        }
    }

    private class TXLogWriter implements TXLogType {

        private Writer writer;

        public TXLogWriter(Writer wr) {
            writer = wr;
        }

        public void close() {
            // Same close-once rule as TXLogStream.
            if (writer == null) {
                return;
            }
            try {
                synchronized (writer) {
                    writer.close();
                    writer = null;
                }

                JournalLogger.logDebugPlus(3, TRXJOB0102, 63);
            }
            catch (Exception e) {
                JournalLogger.logError(TRXJOB0094, 63, e);
            }
        }

        public void write(String msg) throws IOException {
            synchronized (writer) {
                // Writes the whole message and flushes at once, under the same lock close() uses.
                writer.write(msg.toCharArray(), 0, msg.length());
                writer.flush();
            }
        }
    }
}
