package com.wm.app.b2b.util.tx;

/**
 * The thread on which TXRmtJobMgr delivers jobs. It carries the SSL key and certificate chain of
 * the job it is sending, so TxJobMgrTrustDeciderManager can keep one chain per job thread.
 */
public class JobMgrThread extends Thread
{
	private TXRmtJobMgr mgr;
	private Object keyAndChain;

	JobMgrThread(TXRmtJobMgr mgr)
	{
		super("TXRmtJobMgr");
		this.mgr = mgr;
		setDaemon(true);
	}

	public Object getKeyAndChain()
	{
		return keyAndChain;
	}

	public void setKeyAndChain(Object keyAndChain)
	{
		this.keyAndChain = keyAndChain;
	}

	public void run()
	{
		mgr.runJobs();
	}
}
