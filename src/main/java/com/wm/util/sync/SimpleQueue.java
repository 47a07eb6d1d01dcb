package com.wm.util.sync;

import java.util.LinkedList;

/**
 * A first-in first-out queue between threads: deq waits for an entry, enq waits while the queue
 * holds its maximum (0, the default, means no limit). Null entries are allowed.
 */
public class SimpleQueue
{
	private final LinkedList items = new LinkedList();
	private int max = 0;

	public synchronized void setMax(int max)
	{
		this.max = max;
		notifyAll();
	}

	public synchronized void enq(Object o)
	{
		while (max > 0 && items.size() >= max)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		items.addLast(o);
		notifyAll();
	}

	/** Takes the oldest entry, waiting until there is one; null if the wait is interrupted. */
	public synchronized Object deq()
	{
		while (items.isEmpty())
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return null;
			}
		}
		Object o = items.removeFirst();
		notifyAll();
		return o;
	}

	public synchronized boolean isEmpty()
	{
		return items.isEmpty();
	}

	public synchronized int size()
	{
		return items.size();
	}
}
