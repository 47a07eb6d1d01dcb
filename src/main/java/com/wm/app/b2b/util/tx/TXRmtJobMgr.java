package com.wm.app.b2b.util.tx;

import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.client.TContext;
import com.wm.app.b2b.util.tx.resources.TXJobExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.Codable;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The outbound (guaranteed-delivery) job manager behind TContext. Jobs are kept in a TXJobStore
 * (watt.tx.jobdir), every change of state is written to a TXJobLog (or, in audit mode, to the
 * journal log), and a JobMgrThread invokes each submitted job on its remote server through the
 * TContext it was started with. A job whose server cannot be reached is tried again every
 * RETRY_WAIT ms until its retry limit or time-to-live runs out; a job chained to another one
 * waits until that one is complete. When the log cannot be written the manager disables itself.
 * There is one manager per process.
 */
public class TXRmtJobMgr
{
	public static final int TRXJOB0010 = 10; // audit log entry
	public static final int TRXJOB0011 = 11; // log write failed, manager disabled
	public static final int TRXJOB0012 = 12; // job store failure while delivering

	/**
	 * Wait in ms before a job whose server could not be reached is tried again.
	 */
	static final long RETRY_WAIT = 10000L;

	private static TXRmtJobMgr gMgr;
	private static Object gSync = new Object();

	private TXJobStore store;
	private TXJobLog log;
	private volatile boolean enabled;
	private int users;
	/**
	 * tids of the submitted jobs that are not complete yet.
	 */
	private Vector queue = new Vector();
	private JobMgrThread worker;

	private TXRmtJobMgr(TXJobLog log) throws TXJobException
	{
		this.log = log;
		store = new TXJobStore(Config.getProperty("watt.tx.jobdir"));
		Hashtable jobs = store.loadJobs();
		// jobs submitted before an earlier shutdown are delivered again
		for (Enumeration e = jobs.elements(); e.hasMoreElements();) {
			Object job = e.nextElement();
			if (job instanceof TXRmtJob && ((TXRmtJob)job).isPending())
				queue.addElement(((TXRmtJob)job).getTid());
		}
		TxJobMgrTrustDeciderManager.init();
		enabled = true;
		worker = new JobMgrThread(this);
		worker.start();
	}

	/**
	 * The current manager, or null if none was initialized.
	 */
	public static TXRmtJobMgr get()
	{
		synchronized (gSync) {
			return gMgr;
		}
	}

	/**
	 * Starts the manager; in audit mode its entries go to the journal log, otherwise to the file
	 * named by watt.tx.logfile.
	 */
	public static TXRmtJobMgr init(boolean audit) throws TXJobException
	{
		synchronized (gSync) {
			checkInit();
			return start(audit ? null : new TXJobLog(Config.getProperty("watt.tx.logfile")));
		}
	}

	/**
	 * Starts the manager logging to the stream, or, if it is null, to the file named by
	 * watt.tx.logfile.
	 */
	public static TXRmtJobMgr init(OutputStream stream) throws TXJobException
	{
		synchronized (gSync) {
			checkInit();
			return start(stream == null ? new TXJobLog(Config.getProperty("watt.tx.logfile")) : new TXJobLog(stream));
		}
	}

	public static TXRmtJobMgr init(Writer writer) throws TXJobException
	{
		synchronized (gSync) {
			checkInit();
			return start(new TXJobLog(writer));
		}
	}

	/**
	 * An enabled manager must be shut down first; a disabled one is replaced.
	 */
	private static void checkInit() throws TXJobException
	{
		if (gMgr == null)
			return;
		if (gMgr.enabled)
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_ALREADY_INITED, "");
		gMgr.stop();
		gMgr = null;
	}

	private static TXRmtJobMgr start(TXJobLog log) throws TXJobException
	{
		try {
			gMgr = new TXRmtJobMgr(log);
		}
		catch (TXJobException e) {
			if (log != null)
				log.close();
			throw e;
		}
		return gMgr;
	}

	/**
	 * Stops the manager. Unless forced, it refuses while a TContext holds it or a submitted job is
	 * not complete.
	 */
	public static void shutdown(boolean force) throws TXJobException
	{
		synchronized (gSync) {
			if (gMgr == null)
				return;
			if (!force && (gMgr.inUse() || gMgr.hasOpenJobs()))
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_JOBS_SHUTDOWN, "");
			gMgr.stop();
			gMgr = null;
		}
	}

	private void stop()
	{
		enabled = false;
		synchronized (queue) {
			queue.notifyAll();
		}
		try {
			worker.join(RETRY_WAIT);
		}
		catch (InterruptedException e) {
		}
		store.shutdown();
		synchronized (this) {
			if (log != null)
				log.close();
		}
	}

	public boolean enabled()
	{
		return enabled;
	}

	public synchronized void access()
	{
		users++;
	}

	public synchronized void release()
	{
		if (users > 0)
			users--;
	}

	private synchronized boolean inUse()
	{
		return users > 0;
	}

	private void checkEnabled() throws TXJobException
	{
		if (!enabled)
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_OUT_MGR_DISABLE, "");
	}

	/**
	 * Creates a job and returns its tid.
	 *
	 * @param context	the TContext that will invoke the job
	 * @param followTid	tid of a job that must be complete before this one runs, or null
	 * @param ttl		time-to-live in minutes; 0 or less for none
	 * @param retries	tries after the first when the server cannot be reached; 0 for no limit
	 */
	public String startJob(Codable context, String followTid, long ttl, int retries) throws TXJobException
	{
		checkEnabled();
		if (followTid != null && !store.jobExists(followTid))
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_UNKNOWN_TRANSACTION, "");
		String tid = TXJobId.get();
		TXRmtJob job = new TXRmtJob(tid, context, ttl > 0 ? ttl * 60000L : Long.MAX_VALUE);
		job.setRetryLimit(retries);
		job.setFollowTid(followTid);
		if (!store.addJob(tid, job))
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_CREATE_DUPTRANSID, "", tid);
		log(job, "started");
		return tid;
	}

	/**
	 * Submits a job whose result is not wanted.
	 */
	public void sendJob(String tid, String ifc, String svc, IData data) throws TXJobException
	{
		submit(tid, ifc, svc, data, true);
	}

	/**
	 * Submits a job; its result is fetched with retrieveJob.
	 */
	public void executeJob(String tid, String ifc, String svc, IData data) throws TXJobException
	{
		submit(tid, ifc, svc, data, false);
	}

	private void submit(String tid, String ifc, String svc, IData data, boolean oneWay) throws TXJobException
	{
		checkEnabled();
		TXRmtJob job = (TXRmtJob)store.getJob(tid);
		if (job == null)
			throw new TXJobIllegalArgumentException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_UNKNOWN_TRANSACTION, "");
		try {
			if (!job.isNew())
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_DUP_REQ, "");
			if (job.isExpired()) {
				job.fail();
				store.updateJob(job, true);
				log(job, "expired");
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_EXPIRED_TRANSACTION, "");
			}
			job.setOneWay(oneWay);
			job.start(ifc, svc, data != null ? data : IDataFactory.create());
			store.updateJob(job, true);
		}
		finally {
			store.releaseJob(tid);
		}
		log(job, "submitted");
		synchronized (queue) {
			queue.addElement(tid);
			queue.notifyAll();
		}
	}

	/**
	 * Returns the result of a submitted job, waiting for it if block is set; without block, null
	 * while the job is not complete. A failed job throws.
	 */
	public IData retrieveJob(String tid, boolean block) throws TXJobException
	{
		checkEnabled();
		TXRmtJob job = (TXRmtJob)store.viewJob(tid);
		if (job == null)
			throw new TXJobIllegalArgumentException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_UNKNOWN_TRANSACTION, "");
		if (job.isNew())
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_NEW_TRANSACTION, "");
		while (!job.isComplete()) {
			if (!block)
				return null;
			synchronized (job) {
				if (!job.isComplete())
					store.doWait(job);
			}
			checkEnabled();
			job = (TXRmtJob)store.viewJob(tid);
			if (job == null)
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_ENDED_TRANSACTION, "");
		}
		if (job.isFailed())
			throw failure(job);
		return store.getJobData(job);
	}

	/**
	 * Why a job failed: an error of the service call itself (heuristic), the end of its
	 * time-to-live, or too many tries.
	 */
	private TXJobException failure(TXRmtJob job)
	{
		TXJobException e;
		if (job.isHeuristicFailure()) {
			e = new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_FAILED_TRANS, "");
			e.setHeuristic();
		}
		else if (job.isExpired()) {
			e = new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_EXPIRED_TRANS, "");
		}
		else {
			e = new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_FAILED_TRANS, "");
			e.setExceedsRetries();
		}
		return e;
	}

	/**
	 * Submits a failed job again.
	 */
	public void restartJob(String tid) throws TXJobException
	{
		checkEnabled();
		TXRmtJob job = (TXRmtJob)store.getJob(tid);
		if (job == null)
			throw new TXJobIllegalArgumentException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_UNKNOWN_TRANSACTION, "");
		try {
			if (job.isPending())
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_RESTART_ACTIVEJOB, "");
			if (!job.isFailed())
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_UNABLE_RESTART, "");
			job.restart();
			store.updateJob(job, true);
		}
		finally {
			store.releaseJob(tid);
		}
		log(job, "restarted");
		synchronized (queue) {
			queue.addElement(tid);
			queue.notifyAll();
		}
	}

	/**
	 * Removes a job that is not being delivered.
	 */
	public void endJob(String tid) throws TXJobException
	{
		checkEnabled();
		TXJob job = (TXJob)store.viewJob(tid);
		if (job == null)
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_UNKNOWN_TRANSACTION, "");
		if (job.isPending())
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TX_ACTIVE_TRANSACTION, "");
		store.removeJob(tid);
		log(job, "ended");
	}

	public IData getJobData(String tid)
	{
		TXJob job = (TXJob)store.viewJob(tid);
		if (job == null)
			return null;
		try {
			return store.getJobData(job);
		}
		catch (TXJobException e) {
			return null;
		}
	}

	public Enumeration getJobIds()
	{
		return store.jobKeys();
	}

	public String getJobStatus(String tid)
	{
		TXJob job = (TXJob)store.viewJob(tid);
		return job == null ? TXJob.UNKNOWN_STR : job.getStatus();
	}

	public int getJobStatusVal(String tid)
	{
		TXJob job = (TXJob)store.viewJob(tid);
		return job == null ? TXJob.UNKNOWN : job.getStatusVal();
	}

	public String getRmtTid(String tid)
	{
		TXRmtJob job = (TXRmtJob)store.viewJob(tid);
		return job == null ? null : job.getRmtTid();
	}

	/**
	 * The tid of the job this one still waits for, or null when it waits for none.
	 */
	public String getChainedWait(String tid)
	{
		TXRmtJob job = (TXRmtJob)store.viewJob(tid);
		if (job == null || job.getFollowTid() == null)
			return null;
		TXJob follow = (TXJob)store.viewJob(job.getFollowTid());
		return (follow == null || follow.isComplete()) ? null : job.getFollowTid();
	}

	/**
	 * Switches to another log file; with null, the current log file is opened again.
	 */
	public synchronized void resetLogFile(String logfile) throws TXJobException
	{
		if (log == null)
			log = new TXJobLog(logfile);
		else if (logfile == null)
			log.reset((OutputStream)null);
		else
			log.resetFile(logfile);
	}

	public synchronized void resetLogStream(OutputStream stream) throws TXJobException
	{
		if (log == null)
			log = new TXJobLog(stream);
		else
			log.reset(stream);
	}

	public synchronized void resetLogWriter(Writer writer) throws TXJobException
	{
		if (log == null)
			log = new TXJobLog(writer);
		else
			log.reset(writer);
	}

	/**
	 * Writes a log entry; a failed write disables the manager.
	 */
	private void log(TXJob job, String event)
	{
		String msg = new StringBuffer(event).append(' ').append(job.toString()).toString();
		TXJobLog l;
		synchronized (this) {
			l = log;
		}
		if (l == null) {
			JournalLogger.log(TRXJOB0010, 63, msg);
			return;
		}
		try {
			l.write(msg);
		}
		catch (TXJobException e) {
			enabled = false;
			JournalLogger.logError(TRXJOB0011, 63, e);
		}
	}

	/**
	 * A queued job counts until it is complete; the worker drops a finished tid only on its next pass.
	 */
	private boolean hasOpenJobs()
	{
		synchronized (queue) {
			for (int i = 0; i < queue.size(); i++) {
				TXJob job = (TXJob)store.viewJob((String)queue.elementAt(i));
				if (job != null && !job.isComplete())
					return true;
			}
		}
		return false;
	}

	/**
	 * Body of the JobMgrThread: delivers jobs until the manager is stopped or disabled.
	 */
	void runJobs()
	{
		String tid;
		while ((tid = nextJob()) != null) {
			try {
				deliver(tid);
			}
			catch (TXJobException e) {
				JournalLogger.logError(TRXJOB0012, 63, e);
			}
		}
	}

	/**
	 * The next job due: expired, or not waiting for a retry or for the job it is chained to.
	 * Returns null once the manager is stopped.
	 */
	private String nextJob()
	{
		synchronized (queue) {
			while (enabled) {
				long now = System.currentTimeMillis();
				for (int i = 0; i < queue.size(); i++) {
					String tid = (String)queue.elementAt(i);
					TXRmtJob job = (TXRmtJob)store.viewJob(tid);
					if (job == null || !job.isPending()) {
						queue.removeElementAt(i--);
						continue;
					}
					if (job.isExpired())
						return tid;
					if (job.isRetry() && now - job.getTimeUpdated() < RETRY_WAIT)
						continue;
					if (job.getFollowTid() != null) {
						TXJob follow = (TXJob)store.viewJob(job.getFollowTid());
						if (follow != null && !follow.isComplete())
							continue;
					}
					return tid;
				}
				try {
					queue.wait(RETRY_WAIT);
				}
				catch (InterruptedException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Invokes one job on its server and records the outcome. A server that cannot be reached
	 * (transient error) costs a retry; any other failure fails the job; an error the service
	 * itself reports completes the job with that error as its result.
	 */
	private void deliver(String tid) throws TXJobException
	{
		TXRmtJob job = (TXRmtJob)store.getJob(tid);
		if (job == null)
			return;
		String event;
		try {
			if (!job.isPending())
				return;
			if (job.isExpired()) {
				job.fail();
				event = "expired";
			}
			else {
				job.setActive(true);
				job.setInvoked(true);
				try {
					TContext ctx = (TContext)job.getContext();
					IData in = store.getJobData(job);
					ctx.updateCredentials();
					IData out;
					try {
						out = ctx.clusterInvokeJob(job.getIfc(), job.getSvc(), in);
					}
					catch (ServiceException e) {
						out = errorData(e);
					}
					job.done(job.isOneWay() ? null : out);
					event = "done";
				}
				catch (TXJobException e) {
					if (e.isTransient()) {
						job.retryFailed();
						event = "retry";
						if (job.exceedsRetries()) {
							job.fail();
							event = "failed";
						}
					}
					else {
						job.fail();
						event = "failed";
					}
					event = new StringBuffer(event).append(" (").append(e.toString()).append(")").toString();
				}
				catch (Exception e) {
					job.fail();
					event = new StringBuffer("failed (").append(e.toString()).append(")").toString();
				}
				job.setActive(false);
			}
			store.updateJob(job, true);
		}
		finally {
			store.releaseJob(tid);
		}
		log(job, event);
		if (job.isComplete()) {
			synchronized (job) {
				store.doNotify(job);
			}
		}
	}

	/**
	 * The error document a retrieving TContext raises again.
	 */
	private static IData errorData(ServiceException e)
	{
		IData err = IDataFactory.create();
		IDataCursor c = err.getCursor();
		c.insertAfter("$errorType", e.getErrorType());
		c.insertAfter("$error", e.getMessage());
		c.destroy();
		return err;
	}
}
