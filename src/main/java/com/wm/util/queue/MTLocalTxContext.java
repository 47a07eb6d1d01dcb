package com.wm.util.queue;

/**
 * The lock context of the calling thread: locks are held per thread, so every
 * MTLocalTxContext made on the same thread is equal to the others.
 */
public class MTLocalTxContext implements MTTxContext
{
	private Thread gThread;
	private String gOwner;

	public MTLocalTxContext()
	{
		gThread = Thread.currentThread();
		gOwner = "T" + gThread.getId() + ":";
	}
	public boolean equals(MTTxContext ctx)
	{
		return ctx != null && gOwner.equals(ctx.toString());
	}
	public Object getObject()
	{
		return gThread;
	}
	public String toString()
	{
		return gOwner;
	}
}
