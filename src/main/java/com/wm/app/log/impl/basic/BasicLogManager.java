package com.wm.app.log.impl.basic;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogFailureListener;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;

/**
 * Holds consumers in a singly linked list in creation order. Nothing here unlinks a consumer.
 */
public class BasicLogManager implements JournalLogManager
{
	String _sysId = null;
	JournalLogFailureListener _failListener = null;

	// members for managing consumers
	Object _lockConsumerList = new Object();
	BasicLogConsumer _firstConsumer = null;

	/* Initialize the Log Manager. */
	public BasicLogManager(String sysId)
	{
		_sysId = sysId;
	}
	/**
	 * Construct a JournalLogProducer instance to be used for creating log entries and log them as a JournalLogEntry.
	 * 
	 * @return a JournalLogProducer
	 */
	public  JournalLogProducer createProducer()
	{
			return new BasicLogProducer(this);
	}
	/**
	 * Construct a JournalLogConsumer instance to be used by listeners to consume the JournalLogEntry objects being logged.
	 * 
	 * @return a JournalLogConsumer
	 */
	public  JournalLogConsumer createConsumer()
	{
		BasicLogConsumer logCon = new BasicLogConsumer(this);
		synchronized(_lockConsumerList)
		{
			// Appending at the tail keeps notification in creation order, at the cost of walking
			// the whole list.
			if (_firstConsumer != null)
			{
				BasicLogConsumer tmp = _firstConsumer;
				while(tmp._nextConsumer != null)
				{
					tmp = tmp._nextConsumer;
				}
				tmp._nextConsumer = logCon;
			}
			else
				_firstConsumer = logCon;
		}
		return logCon;
	}
	/**
	 * Register an instance to be notified of failures in the logging subsystem.  Only one instance can be registered.
	 * To unregister a listener, call this method with null.
	 */
	public void registerFailureNotify(JournalLogFailureListener listener)
	{
		_failListener = listener;
	}

	// private and protected methods
	void notifyListeners(JournalLogEntry entry)
	{
		// Listeners run while the lock is held, so createConsumer on another thread waits until
		// every listener has returned.
		synchronized(_lockConsumerList)
		{
			BasicLogConsumer tmp = _firstConsumer;
			while(tmp != null)
			{
				tmp.notifyListener(entry);
				tmp = tmp._nextConsumer;
			}
		}
	}
	boolean anyListeners(String productId, int major, int level)
	{
		boolean any = false;

		// Stops at the first consumer whose filter passes. A consumer with no listener set still
		// counts.
		BasicLogConsumer tmp = _firstConsumer;
		while(tmp != null)
		{
			if (tmp.passesFilter(productId, major, level))
			{
				any = true;
				break;
			}

			tmp = tmp._nextConsumer;
		}

		return any;
	}
	void notifyFailure(Exception e)
	{
		// current impl: only 1 listener
		if (_failListener != null)
			_failListener.notify(e);
	}
}
