package com.wm.util;

import java.io.OutputStream;

/**
 * This class encapsulates a simple debugging facility.
 */

public class Debug {
    /**
     * Levels rise with verbosity. OFF is 0, CRITICAL is the highest priority at 1, and VERBOSE6 is
     * the most detailed at 10.
     */
    public static final int VERBOSE6=10;
    public static final int VERBOSE5=9;
    public static final int VERBOSE4=8;
    public static final int VERBOSE3=7;
    public static final int VERBOSE2=6;
    public static final int VERBOSE=5;
    public static final int DEBUG=4;
    public static final int WARNING=3;
    public static final int ERROR=2;
    public static final int CRITICAL=1;
    public static final int OFF=0;
    /**
     * ALL shares the value 1 with CRITICAL.
     */
    public static final int ALL=1;
    public static final String DBG_COMP_SERVER = "SERVER";
    /**
     * Declared before the static block so it is already built when the block registers it. Static
     * initializers run in text order, and reordering would register null.
     */
    public static Trace dbg = new Trace("com.wm.resources");

    protected static Values compMap = new Values();
    static {
        // Makes the default trace reachable through component lookups under the name SERVER.
        compMap.put (DBG_COMP_SERVER, dbg);
    }

    /**  
     * Logs the date in the log as a sequence of dashes followed by 
     * the date/time string.
     */
    public static void dateMark() {
	dbg.dateMark();
    }

    /**
     * Convenience method to adjust logging levels between old and new systems
     */
    public static int getAdjustedLevel(int level)
    {
        // Levels at or above DEBUG pass through unchanged, and lower ones drop by one with a floor
        // of 0. WARNING 3 becomes 2, CRITICAL 1 becomes 0, OFF 0 stays 0, and any negative input
        // gives 0.
        if (level >= DEBUG) {
            return (level);
        } else {
            level--;
            return (level < 0 ? 0 : level);
        }
    }

    /**  
     * Returns the current verbosity level of the logger.
     */
    public static int getLevel() {
	return dbg.getLevel();
    }

    /** 
     * Get the output file name from the shared logger.
     * @return String returns the file name if the shared log resides in
     * a file, otherwise it returns null.
     */
    public static String getLogFile() {
	return dbg.getLogFile();
    }

    /**  
     * Get the logging stream.
     * @return OutputStream returns the logging stream. If logging is
     * disabled, the method returns null.
     */
    public static OutputStream getLogStream() {
	return dbg.getLogStream();
    }

    /** 
     * Logs a message to the log if the specified level is above that of the current log level
     * @param lvl the level that this message should be logged as. Lower numbers are higher priority
     * @param msg the message to log
     */ 
    public static void log (int lvl, String msg) {
	// Free-text messages go out under the DEBUG_MSG code and facility 0, at the adjusted level
	// rather than lvl itself.
	JournalLogger.log(Debug2.DEBUG_MSG, 0, getAdjustedLevel(lvl), msg);
    }

    /** 
     * Logs a message only if the specified level is above that of the current log level.
     * @param lvl the level that this message should be logged as. Lower numbers are higher priority
     * @param caller the name of the calling method
     * @param msg the message to log
     */ 
    public static void log (int lvl, String caller, String msg) { 
	JournalLogger.log(Debug2.DEBUG_MSG, 0, getAdjustedLevel(lvl), caller + ": " + msg);
    }

    /** 
     * Logs a message only if the specified level is above that of the current log level.
     * @param lvl the level that this message should be logged as. Lower numbers are higher priority
     * @param e the exception to log 
     * @param msg the message to log
     */ 
    public static void log (int lvl, Throwable e, String msg) { 
	JournalLogger.log(Debug2.DEBUG_MSG, 0, getAdjustedLevel(lvl), e, msg);
    }

    /**  
     * Checks to see if there are licensing problems for a product.
     * @param wmProduct the WMProduct key
     */ 
    public static void noValidKey (String wmProduct)
    {
	dbg.noValidKey(wmProduct);
    }

    /**  
     * Checks to see if there are licensing problems for a product.
     * @param wmProduct the WMProduct key
     * @param fatal whether a missing key is fatal
     */ 
    public static void noValidKey (String wmProduct, boolean fatal)
    {
	dbg.noValidKey(wmProduct, fatal);
    }

    /** 
     * Prints out a call stack trace.
     */  
    public static void printStackTrace ()
    {
	dbg.printStackTrace();
    }

    /** 
     * Sets the verbosity level of logging
     * @param lvl the level that logging will be enabled for. Lower numbers represent higher priorities
     */ 
    public static void setLevel (int lvl)
    {
	dbg.setLevel(lvl);
    }

    /** 
     * Sets the current logging level
     * @param lvl the level as a string
     */ 
    public static void setLevel (String lvl)
    {
	dbg.setLevel(lvl);
    }

    /**
     * Sets the output file.
     * @param file the log file to write to.
     */
    public static void setLogFile(String file) {
	dbg.setLogFile(file);
    }

    /**
     * Sets the log stream.
     * @param stream the stream to which logging information is written.
     */
    public static void setLogStream(OutputStream stream) {
	dbg.setLogStream(stream);
    }

    /** 
     * Sleep for the specified time in milliseconds.
     * @param millis the number of milliseconds to sleep
     */ 
    public static void wait(int millis) {
	dbg.wait(millis);
    }

    /** 
     * Waits for a press of the <Enter> key.
     */ 
    public static void waitForEnter ()
    {
	dbg.waitForEnter();
    }
}
