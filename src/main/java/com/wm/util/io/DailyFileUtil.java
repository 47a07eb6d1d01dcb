package com.wm.util.io;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Names and roll-over times of the daily log files.
 */
public class DailyFileUtil
{
	/**
	 * The file name of today's file: the date (yyyyMMdd) joined with '_' before the extension of
	 * the pattern's last path element, as "logs/server.log" becomes "logs/server_20240131.log".
	 */
	public static String generateFilename(String pattern)
	{
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		int sep = pattern.lastIndexOf(File.separatorChar);
		if (File.separatorChar != '/')
			sep = Math.max(sep, pattern.lastIndexOf('/'));
		int dot = pattern.lastIndexOf('.');
		if (dot <= sep + 1)
			return pattern + "_" + date;
		return pattern.substring(0, dot) + "_" + date + pattern.substring(dot);
	}

	/** The time (ms) of the next local midnight. */
	public static long getMidnightTime()
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}
}
