package com.wm.app.log.impl.basic;

import com.wm.app.log.JournalLogProducer;

public class BasicLogProducer extends JournalLogProducer
{
	BasicLogManager _logMan;

	public BasicLogProducer(BasicLogManager logMan)
	{
		_logMan = logMan;
	}
	/**
	 * Send a log entry to the log.
	 */
	public void logEntry(String bundle, String productId, int major, int minor, int level, String dfltText, Object[]parms, boolean lookupByMajor)
	{
		// Skips building the entry, including rendering Throwable parameters into stack traces,
		// when no consumer's filter accepts it.
		if (! _logMan.anyListeners(productId, major, level))
			return;

		BasicLogEntry entry = new BasicLogEntry(bundle, productId, major, minor, level, dfltText, parms, lookupByMajor);

		_logMan.notifyListeners(entry);
	}

	/**
	 * Return true if there are any log consumers that want to process this 
	 * product ID destined for this major and level.
	 */
	public boolean anyListeners(String productId, int major, int level)
	{
		return _logMan.anyListeners(productId, major, level);
	}
}
