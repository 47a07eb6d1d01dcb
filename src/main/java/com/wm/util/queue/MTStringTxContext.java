/*
 * A transaction context named by a string: the local host address, or the class-load time in
 * milliseconds if lookup fails, followed by the current time plus a shared counter. equals
 * compares that string case-insensitively with the other context's toString.
 */
package com.wm.util.queue;

import java.net.InetAddress;

public class MTStringTxContext implements com.wm.util.queue.MTTxContext
{
	private String gOwner;
	static String gPrefix;
	static long gCount;

	static {
		gCount = 0L;
		try {	
			InetAddress addr = InetAddress.getLocalHost();
			gPrefix = addr.getHostAddress();
		}
		catch (Exception e)
		{
			gPrefix = Long.toString(System.currentTimeMillis());
		}
	}

	public MTStringTxContext()
	{
		synchronized (MTStringTxContext.class) {
			gOwner = gPrefix + Long.toString( System.currentTimeMillis()+(++gCount));
		}
	}
	public boolean equals(com.wm.util.queue.MTTxContext ctx)
	{
		return gOwner.equalsIgnoreCase(ctx.toString());
	}
	public Object getObject()
	{
		return (Object)gOwner;
	}
	public String toString()
	{
		return gOwner;
	}
}
