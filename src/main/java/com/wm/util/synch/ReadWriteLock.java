package com.wm.util.synch;

import java.util.Hashtable;

/**
 * Many readers or one writer. A waiting writer holds back new readers, but a thread that already
 * reads (or writes) may take the lock again. Each get is paired with one release by the same
 * thread.
 */
public class ReadWriteLock
{
	private Thread writer;
	private int writeHolds;
	private int waitingWriters;
	private int readers;
	private final Hashtable readHolds = new Hashtable();

	public synchronized void getForRead()
	{
		Thread me = Thread.currentThread();
		boolean interrupted = false;
		if (writer != me && readHolds.get(me) == null)
		{
			while (writer != null || waitingWriters > 0)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					interrupted = true;
				}
			}
		}
		Integer n = (Integer) readHolds.get(me);
		readHolds.put(me, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
		readers++;
		if (interrupted)
			me.interrupt();
	}

	public synchronized void getForWrite()
	{
		Thread me = Thread.currentThread();
		if (writer == me)
		{
			writeHolds++;
			return;
		}
		boolean interrupted = false;
		waitingWriters++;
		while (writer != null || readers > 0)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		waitingWriters--;
		writer = me;
		writeHolds = 1;
		if (interrupted)
			me.interrupt();
	}

	/**
	 * Gives back the last hold this thread took: a read hold if it has one, else its write hold.
	 */
	public synchronized void release()
	{
		Thread me = Thread.currentThread();
		Integer n = (Integer) readHolds.get(me);
		if (n != null)
		{
			if (n.intValue() == 1)
				readHolds.remove(me);
			else
				readHolds.put(me, Integer.valueOf(n.intValue() - 1));
			readers--;
		}
		else if (writer == me)
		{
			if (--writeHolds == 0)
				writer = null;
		}
		else
			return;
		notifyAll();
	}
}
