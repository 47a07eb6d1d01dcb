package com.wm.util;

import java.io.File;
import java.util.Calendar;

/* ArchiveJob */
class ArchiveJob implements Runnable
{
Trace trace;

public ArchiveJob(Trace trace)
{
    this.trace = trace;
}


/**
 *
 * Get padded (2 digit) number for the given int.  If 10 or more then just
 * return a string representation of the int.
 *
 */
private String getPadNum(int num)
{
    // Used only for calendar fields that are not negative, for example 7 gives "07" and 12 gives
    // "12".
    if (num < 10)
    {
    	return "0" + num;
    }
    else
    {
        return Integer.toString(num);
    }
}


/**
 *
 * Move the log file to a directory based on the date.
 *
 */
public File moveLog()
{
	// Get our calendar instance
	Calendar cal = Calendar.getInstance();

	// Get the server trace directory
   	File trc = new File(trace.getLogFile());
	// If the log path has no directory part this is null, and new File(null, child) resolves child
	// on its own.
	String trcPath = trc.getParent();

	// Create the new logging location
	File dest = new File(trcPath, "daily" + File.separator + cal.get(Calendar.YEAR) +
           File.separator + getPadNum(cal.get(Calendar.MONTH) + 1) + File.separator +
           getPadNum(cal.get(Calendar.DAY_OF_MONTH)) + File.separator +
           getPadNum(cal.get(Calendar.HOUR_OF_DAY)) + "_" +
           getPadNum(cal.get(Calendar.MINUTE)));

	// Make the directory
    dest.mkdirs();

	return dest;
}

/**
 *
 * Build the date/time stamp used to rename the log
 *
 */
public String renameLog()
{
	Calendar cal = Calendar.getInstance();

	// Builds YYYYMMDDHHmm, 12 characters while the year has four digits, so stamps sort in time
	// order.
	String dtstamp = new StringBuffer().
		append(cal.get(Calendar.YEAR)).
		append(getPadNum(cal.get(Calendar.MONTH) + 1)).
		append(getPadNum(cal.get(Calendar.DAY_OF_MONTH))).
		append(getPadNum(cal.get(Calendar.HOUR_OF_DAY))).
		append(getPadNum(cal.get(Calendar.MINUTE))).toString();
	
	return dtstamp;
}

/**
 *
 * Move/rename the active logs to a time-stamped log file and
 * create a new active trace log.
 *
 */
public void run()
{
    try
    {
	    // Rename/move the current log elsewhere
    	String logrotate = Config.getProperty("rename", "watt.server.logRotate");

    	if (logrotate.equalsIgnoreCase("rename"))
    	{
    		String rotationid = renameLog();
           
    		// Rotate the logs using the archive string we built above
    		trace.rotate(rotationid);
    	}
    	else if (logrotate.equalsIgnoreCase("move"))
    	{
    		File archiveLoc = moveLog();
           
    		// Rotate the logs using the archive location we built above
    		trace.rotate(archiveLoc);
    	}
    }
    catch (Exception e)
    {
    	// Ignore failures of the log rotation job, such as a
    	// security exception when renaming the files.
    }
}
}
