/*
 * Keeps one shared instance that polls files by name on a timer and calls
 * wmResourceBundleLoader.reindexDirectory whenever a file's modification time differs from the
 * last one seen. Each name maps to at most one task in timerEntries, and adding a name again
 * cancels its earlier task first. Each task keeps its own lastModified, taken when the task is
 * built.
 */
package com.wm.g11n.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;

public class ResDirMonitor
{
	/**
	 * Created when the class loads, and the constructor is protected, so callers share this
	 * instance through getInstance.
	 */
	private static final ResDirMonitor instance = new ResDirMonitor();
	private Timer timer = new Timer(true);
	private Hashtable timerEntries = new Hashtable();
	
	class ResDirMonitorTask extends TimerTask
	{
		String fileName;
		File monitoredFile;
		long lastModified;
	
		public ResDirMonitorTask(String fileName) throws FileNotFoundException
		{
			this.fileName = fileName;
			lastModified = 0;
	
			monitoredFile = new File(fileName);
			// A missing file throws before the task is stored or scheduled.
			if(!monitoredFile.exists())
				throw new FileNotFoundException(new StringBuffer().append("File Not Found: ").append(fileName).toString());
	
			// This is the baseline, so the first run reindexes only if the file changed after the
			// listener was added.
			lastModified = monitoredFile.lastModified();
		}
	
		public void run()
		{
			long tmp = monitoredFile.lastModified();
			// Any difference counts as a change, including a time that moved backwards.
			if (tmp != lastModified)
			{
				lastModified = tmp;
				wmResourceBundleLoader.reindexDirectory(fileName);
			}
		}
	}
	
	protected ResDirMonitor()
	{
	}
	
	public void addDirChangeListener(String fileName, long period) throws FileNotFoundException
	{
		if(fileName != null && fileName.length() > 0)
		{
			// Removing first keeps one task per name. Null or empty names are ignored without
			// error.
			removeDirChangeListener(fileName);
			ResDirMonitorTask task = new ResDirMonitorTask(fileName);
			timerEntries.put(fileName, task);
			timer.schedule(task, period, period);
		}
	}
	
	public static ResDirMonitor getInstance()
	{ return instance; }
	
	public void removeDirChangeListener(String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			ResDirMonitorTask task = (ResDirMonitorTask)timerEntries.remove(fileName);
			if(task != null) task.cancel();
		}
	}
}
