package com.wm.util.queue;

/**
 * The lock context of a remote (RMI) client, named by the id the client sends: contexts
 * with the same id are equal.
 */
public class MTRemoteTxContext implements MTTxContext
{
	private long gId;
	private String gOwner;

	public MTRemoteTxContext(long id)
	{
		gId = id;
		gOwner = "R" + id + ":";
	}
	public boolean equals(MTTxContext ctx)
	{
		return ctx != null && gOwner.equals(ctx.toString());
	}
	public Object getObject()
	{
		return new Long(gId);
	}
	public String toString()
	{
		return gOwner;
	}
}
