/*
 * Keeps transaction jobs keyed by tid, in one of two modes chosen at construction from
 * configuration. In local mode the jobs live in an in-memory Hashtable and are also written to a
 * repository context. In cluster mode they live only in a shared repository, where each tid has a
 * header entry "K"+tid, a data entry "D"+tid and a lock entry "L"+tid that serializes access
 * across members. loadJobs must run before any other method, because it creates the jobs table,
 * the wait list and the repository helper. In cluster mode, getJob and addJob take the tid lock,
 * and updateJob, releaseJob, doWait and removeJob give it up.
 */
package com.wm.app.b2b.util.tx;

import com.wm.app.b2b.util.RepoHelper;
import com.wm.app.b2b.util.tx.resources.TXJobExceptionBundle;
import com.wm.app.repo.RepositoryConnFailedException;
import com.wm.app.repo.RepositoryException;
import com.wm.app.repo.RepositoryNoLockException;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TXJobStore {
	//
	// journal message numbers
	//
	public static final int TRXJOB0027 = 27;
	public static final int TRXJOB0028 = 28;
	public static final int TRXJOB0029 = 29;
	public static final int TRXJOB0030 = 30;
	public static final int TRXJOB0031 = 31;
	public static final int TRXJOB0032 = 32;
	public static final int TRXJOB0033 = 33;

	/**
	 * Prepended to storePath to name the repository context opened in loadJobs.
	 */
	private static final String GD_REPO_PREFIX = "WMGD";
	private static final String GDCTX = "B2BGD";
	private static final String self = "TXJobStore";
	private static final String storeName = "jobstore";
	/**
	 * Every per-job repository key is one of these prefixes followed by the tid, and loadJobs and
	 * JobKeys recover the tid with substring(1). A prefix longer than one character would
	 * therefore break tid extraction.
	 */
	private final static String KEY = "K";
	private final static String DATA = "D";
	private final static String LOCK = "L";
	/**
	 * A single cluster-wide entry. Its key starts with none of the per-job prefixes, so JobKeys
	 * never yields it as a tid.
	 */
	private final static String SWEEPER_LOCK = "Sweeper";
	private final static String JOB_KEY = "TXJob";
	private final static String OWNER_KEY = "ownerId";
	private final static String OWNER_INSTANCE = "ownerInstance";
	/**
	 * In local mode this maps tid to TXJob. In cluster mode it stays empty and serves only as the
	 * monitor for doWait, doNotify and shutdown.
	 */
	Hashtable jobs;
	/**
	 * Jobs whose threads are blocked in doWait in local mode, kept so that shutdown can wake them.
	 */
	Vector waitList;
	private static final String FILE_EXTENSION = ".xtn";
	private static final String TMP_EXTENSION = ".xtt";
	private static final String BAK_EXTENSION = ".bak";
	/**
	 * Used by loadFiles to pick up only ".xtn" files.
	 */
	private FilenameFilter ff = new JobFileFilter(FILE_EXTENSION);

	private String storePath;
	private RepoHelper store; // repo cluster
	private boolean inCluster;
	private boolean syncWrites;
	/**
	 * These three are set only in cluster mode; in local mode they stay 0. For example, the
	 * lockBreakSecs default "120" gives lockBreakTime = 120 * 1000 = 120000 ms.
	 */
	private long lockTimeout;
	private long lockBreakTime;
	private long jobPendingWait;
	// owner name for the lock <host:port>
	private String owner;
	/**
	 * Stored as the value of lock and sweeper entries. haveSweepLock and jobOwner compare its
	 * host:port, and purgeStaleLocks also compares the instance.
	 */
	private Values ownerId;
	private String ownerInstance;

	public TXJobStore(String path){
		// A null path falls back to the relative name "jobs".
		if (path == null)
			storePath = "jobs";
		else
			storePath = path;

		String host, port;
		// If the host name or port can't be read, the owner becomes "localhost:5555".
		try {
			host = Config.getLocalHost().getHostName();
			port = Config.getProperty("5555", "watt.server.port");
		}
		catch (Exception ignored) {
			host = "localhost";
			port = "5555";
		}
		owner = new StringBuffer(host).append(":").append(port).toString();
		// Compared against the instance stored in lock entries by purgeStaleLocks, to tell this
		// run of host:port apart from locks written under another instance value.
		ownerInstance = TXJobId.get();

		Object o[][] = { { OWNER_KEY, owner }, { OWNER_INSTANCE, ownerInstance } };
		ownerId = new Values(o);

		// Left false unless the property is set; new Boolean gives true only for "true", ignoring
		// case.
		String tmp = Config.getProperty("watt.tx.syncWrites");
		if (tmp != null && tmp.length() != 0)
			syncWrites = (new Boolean(tmp)).booleanValue();

		inCluster = isConfigForCluster();
		if (inCluster) {
			tmp = Config.getProperty("100", "watt.server.tx.cluster.lockTimeoutMillis");
			// A value that fails to parse leaves the field at 0.
			try {
				lockTimeout = Long.parseLong(tmp);
			}
			catch (Exception ignored) {
			}

			tmp = Config.getProperty("120", "watt.server.tx.cluster.lockBreakSecs");
			try {
				lockBreakTime = Long.parseLong(tmp) * 1000L;
			}
			catch (Exception ignored) {
			}

			tmp = Config.getProperty("60", "watt.server.tx.cluster.jobPendingWait");
			try {
				jobPendingWait = Long.parseLong(tmp) * 1000L;
			}
			catch (Exception ignored) {
			}

			// keep only the last segment of the path
			int lastSlash = storePath.lastIndexOf("/");
			if (lastSlash >= 0)
				storePath = storePath.substring(lastSlash + 1);

		}
	}

	public boolean addJob(String tid, TXJob job) throws TXJobException {
		if (!inCluster) {
			// A duplicate tid is rejected in local mode without replacing the stored job.
			if (jobs.containsKey(tid))
				return false;

			jobs.put(tid, job);
		}
		else {
			// try to lock tid to avoid race condition when several cluster members try to create tid
			lock(tid);
			// The lock is held from here. On the duplicate path it is released now; otherwise
			// updateJob below releases it.
			if (jobExists(tid)) {
				unlock(tid);
				return false;
			}
		}

		// Writes the header, and data if present, to the repository in both modes.
		updateJob(job);
		return true;
	}

	private File backupJobFile(String tid) {
		return new File(new StringBuffer(storePath).append(File.separator).append(tid).append(BAK_EXTENSION).toString());
	}

	/**
	 * In local mode, job.notify() requires the caller to hold the job's monitor, as in doWait. In
	 * cluster mode, notifyAll wakes only waiters in this JVM, and the tid lock is released so that
	 * other members can take the job.
	 */
	public void doNotify(TXJob job) throws TXJobException {
		if (!inCluster) {
			job.notify();
			synchronized (waitList) {
				waitList.removeElement(job);
			}
			return;
		}

		synchronized (jobs) {
			jobs.notifyAll();
			releaseJob(job.getTid());
		}
	}

	/**
	 * In local mode the caller must hold the job's monitor. In cluster mode the tid lock is
	 * released first and not taken back here, and the wait lasts up to jobPendingWait ms; if that
	 * is 0, Object.wait waits until notified. An interrupt simply ends the wait.
	 */
	public void doWait(TXJob job) throws TXJobException {
		try {
			if (!inCluster) {
				synchronized (waitList) {
					waitList.addElement(job);
				}
				job.wait();
			}
			else {
				synchronized (jobs) {
					releaseJob(job.getTid());
					jobs.wait(jobPendingWait);
				}
			}
		}
		catch (InterruptedException ignored) {
		}
	}

	/**
	 * Prints every key of the repository context to standard output; a repository error prints
	 * only a failure line.
	 */
	private void dumpStore(String msg) {
		System.out.println(new StringBuffer("DUMPING STORE (").append(msg).append(") =====>").toString());
		try {
			Enumeration keys = store.getCtx().keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				System.out.println(new StringBuffer("*********Key=").append(key).toString());
			}
		}
		catch (RepositoryException e) {
			System.out.println("DUMPING STORE failed =====>");
		}
		return;
	}

	/**
	 * Only the member whose host:port is recorded in the sweeper entry may remove it; anyone else
	 * gets an exception.
	 */
	public void endSweep() throws TXJobException {
		if (!inCluster)
			return;

		try {
			if (!haveSweepLock())
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_JOB_NOT_LOCKED, "");

			if (store.deleteFromRepo(SWEEPER_LOCK) == false)
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_UNABLE_REMOVE_LOCK, "");

		}
		catch (RepositoryException e) {
			JournalLogger.logError(9998, 63, e);
			throw new TXJobException(e.getMessage());
		}
	}

	/**
	 * In cluster mode this blocks in lock until the lock is gained or broken, and returns the job
	 * with the lock still held. The caller releases it through releaseJob or updateJob. When no
	 * header exists, the lock is dropped and null is returned.
	 */
	public Object getJob(String tid) throws TXJobException {
		if (!inCluster)
			return jobs.get(tid);

		try {
			lock(tid);

			Values tmp = store.getFromRepo(new StringBuffer(KEY).append(tid).toString(), 1, -1);
			if (tmp == null) {
				unlock(tid);
				return null;
			}

			return tmp.get(JOB_KEY);
		}
		catch (RepositoryException e) {
			unlock(tid);

			JournalLogger.logError(9998, 63, e);
			throw new TXJobException(e.getMessage());
		}
	}

	/**
	 * In-memory data wins. Otherwise the data is read from the "D"+tid entry, and a missing entry
	 * is an error rather than null.
	 */
	public IData getJobData(TXJob job) throws TXJobException {
		IData data = job.getData();
		if (data != null)
			return data;

		Values v = null;
		try {
			v = store.getFromRepo(new StringBuffer(DATA).append(job.getTid()).toString(), 1, -1);
			if (v == null) {
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_LOAD_NULL_DATA, "");
			}
			data = v.getIData();
			return data;
		}
		catch (RepositoryException e) {
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_LOAD_DATA, "", e);
		}
	}

	/**
	 * When there is no lock entry, this falls through to getJob, which locks and may block. A lock
	 * whose owner is another host:port gives null. A lock held by this host:port, whatever the
	 * instance, gives the header without locking again.
	 */
	public Object getJobIfMine(String tid) throws TXJobException {
		if (!inCluster)
			return jobs.get(tid);

		try {
			String curOwner = jobOwner(tid);
			if (curOwner == null)
				return getJob(tid);

			if (!curOwner.equals(owner))
				return null;

			Values tmp = store.getFromRepo(new StringBuffer(KEY).append(tid).toString(), 1, -1);
			return (tmp != null) ? tmp.get(JOB_KEY) : null;
		}
		catch (RepositoryException e) {
			unlock(tid);

			JournalLogger.logError(9998, 63, e);
			throw new TXJobException(e.getMessage());
		}
	}

	/**
	 * Makes a single attempt at the lock, treating a false from addToRepo as lock does, so a lock
	 * already present, even one held by this server, gives null at once.
	 */
	public Object getJobNoWait(String tid) throws TXJobException {
		if (!inCluster)
			return jobs.get(tid);

		try {
			if (!store.addToRepo(new StringBuffer(LOCK).append(tid).toString(), ownerId)) {
				return null;
			}

			Values tmp = store.getFromRepo(new StringBuffer(KEY).append(tid).toString(), 1, -1);
			if (tmp == null) {
				unlock(tid);
				return null;
			}

			return tmp.get(JOB_KEY);
		}
		catch (RepositoryException e) {
			unlock(tid);

			JournalLogger.logError(9998, 63, e);
			throw new TXJobException(e.getMessage());
		}
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * Matches on host:port only, not on the instance.
	 */
	private boolean haveSweepLock() throws RepositoryException {
		Values tmp = store.getFromRepo(SWEEPER_LOCK, 2, -1);
		if (tmp == null)
			return false;

		String jobOwner = tmp.getString(OWNER_KEY);
		if (jobOwner != null && jobOwner.equals(owner))
			return true;

		return false;
	}

	private boolean isConfigForCluster() {
		Boolean bool = new Boolean(Config.getProperty("false", "watt.server.cluster.aware"));
		return bool.booleanValue();
	}

	public boolean jobExists(String tid) throws TXJobException {
		if (!inCluster)
			return jobs.containsKey(tid);

		try {
			return (store.getFromRepo(new StringBuffer(KEY).append(tid).toString(), 1, -1) != null);
		}
		catch (RepositoryException e) {
			JournalLogger.logError(9998, 63, e);
			throw new TXJobException(e.getMessage());
		}
	}

	private File jobFile(String tid) {
		return new File(new StringBuffer(storePath).append(File.separator).append(tid).append(FILE_EXTENSION).toString());
	}

	/**
	 * Always false in cluster mode, so callers never see a cluster job as gone through this
	 * method.
	 */
	public boolean jobGone(String tid) {
		if (inCluster)
			return false;

		return !jobs.containsKey(tid);
	}

	/**
	 * Checks in-memory data first, then the existence of the "D"+tid entry, using the repository
	 * in both modes.
	 */
	public boolean jobHasData(TXJob job) throws TXJobException {
		if (job.getData() != null)
			return true;

		try {
			return (store.getFromRepo(new StringBuffer(DATA).append(job.getTid()).toString(), 1, -1) != null);
		}
		catch (RepositoryException e) {
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_LOAD_DATA, "", e);
		}
	}

	/**
	 * In cluster mode the keys are first copied into a Vector, so deletions made by JobKeys don't
	 * act on the enumeration being walked. A repository error leaves the copy empty or partial
	 * instead of throwing.
	 */
	public Enumeration jobKeys() {
		if (!inCluster)
			return jobs.keys();

		Enumeration en = null;
		Vector KeysOfJobs = new Vector();
		try {
			en = store.getCtx().keys();
			while (en.hasMoreElements())
				KeysOfJobs.addElement(en.nextElement());
		}
		catch (RepositoryException e) {
		}
		return new JobKeys(KeysOfJobs.elements());
	}

	/**
	 * Returns the host:port recorded in the lock entry, or null if the tid is unlocked.
	 */
	private String jobOwner(String tid) throws RepositoryException {
		Values tmp = store.getFromRepo(new StringBuffer(LOCK).append(tid).toString(), 1, -1);
		if (tmp == null)
			return null;

		return tmp.getString(OWNER_KEY);
	}

	/**
	 * The tid is the file name minus ".xtn", so "abc.xtn" gives "abc". A file that can't be read
	 * is logged and skipped.
	 */
	private Hashtable loadFiles(File f, Hashtable jobs) throws Exception {
		Coder coder = new XMLCoder(true);
		String list[] = f.list(ff);
		int extLen = FILE_EXTENSION.length();
		for (int i = 0; i < list.length; i++) {
			String file = list[i];
			String tid = file.substring(0, file.length() - extLen);
			try {
				Values tmp = coder.readFromFile(jobFile(tid));
				jobs.put(tid, tmp.get(JOB_KEY));
			}
			catch (Throwable e) {
				JournalLogger.logError(TRXJOB0027, 63, e);

				continue;
			}
			JournalLogger.logDebugPlus(3, TRXJOB0028, 63, tid);
		}
		return jobs;
	}

	/**
	 * In cluster mode this only opens the repository and returns the empty table. In local mode it
	 * rebuilds the table from the repository, then deletes data entries that have no header.
	 */
	public Hashtable loadJobs() throws TXJobException {
		try {
			jobs = new Hashtable();
			waitList = new Vector();

			if (inCluster) {
				store = new RepoHelper(new StringBuffer(GD_REPO_PREFIX).append(storePath).toString());
				return jobs;
			}

			store = new RepoHelper(new StringBuffer(GD_REPO_PREFIX).append(storePath).toString());
			Vector dataKeys = new Vector();

			Enumeration keys = store.getCtx().keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// Non-D keys, such as K and L, lead to a lookup of the header for the same tid.
				String tid = key.substring(1);

				if (key.startsWith(DATA)) {
					if (!jobs.containsKey(tid)) {
						dataKeys.addElement(tid);
					}
				}
				else {
					Values tmp = store.getFromRepo(new StringBuffer(KEY).append(tid).toString(), 1, -1);
					if (tmp != null)
						jobs.put(tid, tmp.get(JOB_KEY));
				}
			}

			// clean out trailing data keys
			Enumeration tids = dataKeys.elements();
			while (tids.hasMoreElements()) {
				String tid = (String) tids.nextElement();
				if (!jobs.containsKey(tid)) {
					try {
						store.deleteFromRepo(new StringBuffer(DATA).append(tid).toString());
						JournalLogger.logDebugPlus(3,
								73,
								63,
								tid);
					}
					catch (RepositoryException e) {
						JournalLogger.log(9998, 63, e);
					}
				}
			}
		}
		catch (Exception e) {
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_OPEN_JOBSTORE, "", e);
		}

		return jobs;
	}

	/**
	 * Retries addToRepo every lockTimeout ms. Once lockBreakTime has passed, it overwrites the
	 * lock entry with its own ownerId and logs the previous owner. With the defaults this is 100
	 * ms sleeps and a takeover after 120000 ms, roughly 1200 attempts. Interrupts are ignored.
	 */
	private void lock(String tid) throws TXJobException {
		try {
			long start = System.currentTimeMillis();
			while (store.addToRepo(new StringBuffer(LOCK).append(tid).toString(), ownerId) == false) {
				if (System.currentTimeMillis() - start > lockBreakTime) {
					Values tmp = null;
					String prevOwner = null;
					tmp = store.getFromRepo(new StringBuffer(LOCK).append(tid).toString(), 1, -1);

					while (true) {
						try {
							// The takeover write retries without limit on no-lock and connection
							// failures.
							store.putInRepo(true, new StringBuffer(LOCK).append(tid).toString(), ownerId);
							break;
						}
						catch (RepositoryNoLockException e) {
						}
						catch (RepositoryConnFailedException e) {
						}
					}

					// "unlocked" is logged when the entry disappeared before it could be read.
					prevOwner = (tmp != null) ? tmp.getString(OWNER_KEY) : "unlocked";

					Object args[] = { owner, prevOwner, storePath };
					JournalLogger.logError(72, 63, args);
					break;
				}

				try {
					Thread.sleep(lockTimeout);
				}
				catch (InterruptedException e) {
				}
			}
		}
		catch (RepositoryException e) {
			JournalLogger.log(9998, 63, e);
			throw new TXJobException(e.getMessage());
		}
	}

	/**
		Deletes any stale jobs locks.

		Approach is:
		For each owner (aka host) in the locks
			- check if the owner is actually part of the cluster
			- if not delete all the associated owner locks.
	 */
	public void purgeStaleLocks(Values clusterHosts) {
		if (!inCluster) {
			return;
		}
		String instance=null;
		String server=null;
		Enumeration en = jobKeys();
		while (en.hasMoreElements()) {
			try {
				String tid = (String) en.nextElement();
				Values v = store.getFromRepo(new StringBuffer(LOCK).append(tid).toString(),1,5000);
				if (v == null) {
					continue;
				}

				String serverport = v.getString(OWNER_KEY);
				instance = v.getString(OWNER_INSTANCE);
				if (serverport != null) {
					// Splits at the first colon, so "srv1:5555" gives server "srv1". A value
					// without a colon makes substring throw, which the catch below logs before
					// moving on to the next tid.
					int index = serverport.indexOf(":"); 
					server = serverport.substring(0, index);
					String port= serverport.substring(index+1);

					if (server == null || port == null) {
						// bad data cant do much
						continue;
					}
				} else {
						continue;
				}
				// A lock carrying this server's host:port is kept only when its instance matches
				// this run's.
				if  (owner.equalsIgnoreCase(serverport)) { 
					if (!ownerInstance.equalsIgnoreCase(instance))   {
						// lock held by an earlier instance of this server
							store.deleteFromRepo(new StringBuffer(LOCK).append(tid).toString());	
					}
					continue; 
				}
				// clusterHosts is looked up by host name alone, so the port plays no part in this
				// check.
				if (clusterHosts.get(server) == null) {
					store.deleteFromRepo(new StringBuffer(LOCK).append(tid).toString());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				JournalLogger.logError(9998, 63, e);
			}
		}
	}

	public void releaseJob(String tid) throws TXJobException {
		if (!inCluster)
			return;

		unlock(tid);
	}

	/**
	 * In local mode an unknown tid returns without touching the repository. In cluster mode the
	 * lock entry is deleted too, which ends any lock the caller held.
	 */
	public void removeJob(String tid) throws TXJobException {
		if (!inCluster) {
			TXJob job = (TXJob) jobs.remove(tid);
			if (job == null)
				return;
		}

		try {
			store.deleteFromRepo(new StringBuffer(KEY).append(tid).toString());
			store.deleteFromRepo(new StringBuffer(DATA).append(tid).toString());
			if (inCluster) {
				store.deleteFromRepo(new StringBuffer(LOCK).append(tid).toString());
			}
		}
		catch (RepositoryException e) {
			JournalLogger.logError(9998, 63, e);
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_REMOVE_JOB, "", e);
		}
	}

	/**
	 * Logs whether the ".xtn" file was present and deleted; any error is only logged at debug
	 * level.
	 */
	private void removeJobFile(String tid) {
		try {
			File f = jobFile(tid);
			if (f.exists()) {
				f.delete();
				JournalLogger.logDebugPlus(3, TRXJOB0030, 63, tid);
			}
			else
				JournalLogger.logDebugPlus(3, TRXJOB0031, 63, tid);
		}
		catch (Throwable e) {
			JournalLogger.logDebugPlus(3, TRXJOB0032, 63, e);
		}
	}

	/**
	 * Closes the repository first. In local mode, each job in waitList is then notified under its
	 * own monitor, so threads blocked in doWait return. In cluster mode, notifyAll wakes waiters
	 * on the jobs monitor.
	 */
	public void shutdown() {

		try {
			store.close();
			store = null;
		}
		catch (Exception e) {
			JournalLogger.logDebug(9998, 63, e);
		}

		if (!inCluster) {
			jobs = null;

			synchronized (waitList) {
				int size = waitList.size();
				for (int i = 0; i < size; i++) {
					TXJob job = (TXJob) waitList.elementAt(i);
					if (job != null) {
						synchronized (job) {
							job.notify();
						}
					}
				}
			}
			return;
		}

		synchronized (jobs) {
			jobs.notifyAll();
		}
	}

	/**
	 * Local mode always returns true. In cluster mode it returns true only if this call created
	 * the sweeper entry, which endSweep later removes.
	 */
	public boolean startSweep() throws TXJobException {
		if (!inCluster)
			return true;

		try {
			return store.addToRepo(SWEEPER_LOCK, ownerId);
		}
		catch (RepositoryException e) {
			JournalLogger.logError(9998, 63, e);
			throw new TXJobException(e.getMessage());
		}
	}

	private File tmpJobFile(String tid) {
		return new File(new StringBuffer(storePath).append(File.separator).append(tid).append(TMP_EXTENSION).toString());
	}

	/**
	 * Returns quietly if there is no lock entry. A failed delete is an error only if the key still
	 * exists afterwards.
	 */
	private void unlock(String tid) throws TXJobException {
		String lockKey = new StringBuffer(LOCK).append(tid).toString();
		try {
			if (!store.containsKey(lockKey))
				return;

			if (store.deleteFromRepo(lockKey) == false && store.containsKey(lockKey)) {
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_UNABLE_REMOVE_LOCKTID, "", tid);
			}
		}
		catch (RepositoryException e) {
			JournalLogger.logError(9998, 63, e);
			throw new TXJobException(e.getMessage());
		}
	}

	public void updateJob(TXJob job) throws TXJobException {
		updateJob(job, false);
	}

	/**
	 * Writes the header, retrying without limit on no-lock and connection failures; any other
	 * repository error aborts. The data entry is written only when the job holds data in memory,
	 * after which resetData is called, and getJobData then falls back to the D entry once
	 * job.getData() is null. Unless retainLock is set, the finally block releases the cluster lock
	 * even when the write fails.
	 */
	public void updateJob(TXJob job, boolean retainLock) throws TXJobException {
		String tid = job.getTid();
		try {
			Object o[][] = { { JOB_KEY, job } };
			Values hdr = new Values(o);
			while (true) {
				try {
					store.putInRepo(true, new StringBuffer(KEY).append(tid).toString(), hdr);
				}
				catch (RepositoryNoLockException e) {
					continue;
				}
				catch (RepositoryConnFailedException e) {
					continue;
				}
				catch (RepositoryException re) {
					throw re;
				}
				break;
			}

			IData data = job.getData();
			if (data != null) {
				while (true) {
					try {
						store.putInRepo(true, new StringBuffer(DATA).append(tid).toString(), Values.use(data));
					}
					catch (RepositoryNoLockException e) {
						continue;
					}
					catch (RepositoryConnFailedException e) {
						continue;
					}
					catch (RepositoryException re) {
						throw re;
					}
					break;
				}
				job.resetData();
			}
		}
		catch (RepositoryException e) {
			throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_UPDATE, "", e);
		}
		finally {
			if (inCluster && !retainLock) {
				unlock(tid);
			}
		}
	}

	/**
	 * For tid "abc", this writes abc.xtt, renames abc.xtn to abc.bak, renames abc.xtt to abc.xtn,
	 * then deletes abc.bak.
	 */
	private void updateJobFile(TXJob job) throws TXJobException {

		Coder coder = new XMLCoder(true);
		Object o[][] = { { JOB_KEY, job } };
		Values data = new Values(o);
		String tid = job.getTid();
		File oldFile = jobFile(tid);
		File newFile = tmpJobFile(tid);
		File backupFile = backupJobFile(tid);
		boolean done = false;
		int tries = 0;

		while (!done) {
			try {
				if (newFile.exists())
					newFile.delete();

				coder.writeToFile(newFile, data);

				if (backupFile.exists()) {
					backupFile.delete();
				}
				boolean cleanBackup = false;
				if (oldFile.exists()) {
					oldFile.renameTo(backupFile);
					cleanBackup = true;
				}

				newFile.renameTo(oldFile);
				if (cleanBackup) {
					backupFile.delete();
				}
				done = true;
				JournalLogger.logDebugPlus(3, TRXJOB0029, 63, job.getStatusMsg());
			}
			catch (OutOfMemoryError e) {
				if (tries > 30)
					throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_UPDATE, "", e);

				try {
					Thread.sleep(10000L);
				}
				catch (InterruptedException ignored) {
					tries = 100;
				}
				tries++;
			}
			catch (Throwable e) {
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_UPDATE, "", e);
			}
		}
	}

	/**
	 * Reads the header without locking. A repository error is logged and gives null.
	 */
	public Object viewJob(String tid) {
		if (!inCluster)
			return jobs.get(tid);

		try {
			Values tmp = store.getFromRepo(new StringBuffer(KEY).append(tid).toString(), 1, -1);
			if (tmp == null) 
				return null;
			
			return tmp.get(JOB_KEY);
		}
		catch (RepositoryException e) {
			JournalLogger.logError(9998, 63, e);
		}

		return null;
	}

	/**
	 * Case-sensitive suffix match.
	 */
	class JobFileFilter implements FilenameFilter {
		String ext;

		JobFileFilter(String ext) {
			this.ext = ext;
		}

		public boolean accept(File dir, String name) {
			return name.endsWith(ext);
		}
	}

	/**
	 * Yields tids of K keys only, reading one key ahead into next, so repeated hasMoreElements
	 * calls skip nothing. Along the way it deletes D entries that have no header and skips every
	 * other key.
	 */
	public class JobKeys implements Enumeration {

		Enumeration keys;
		String next;

		public JobKeys(Enumeration keys) {
			this.keys = keys;
		}
		public boolean hasMoreElements() {
			if (next != null)
				return true;

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String tid = key.substring(1);
				if (key.startsWith(KEY)) {
					next = tid;
					break;
				}
				// could be dangling data - clean up
				try {
					if (key.startsWith(DATA)) {
						Values tmp = store.getFromRepo(new StringBuffer(KEY).append(tid).toString(), 1, -1);
						if (tmp == null) {
							store.deleteFromRepo(key);
							JournalLogger.logDebugPlus(3,
									73,
									63,
									tid);
						}
					}
				}
				catch (RepositoryException e) {
					JournalLogger.logError(9998, 63, e);
				}
			}

			return (next != null);
		}

		/**
		 * Returns null unless hasMoreElements has just found a tid.
		 */
		public Object nextElement() {
			Object tmp = next;
			next = null;

			return tmp;
		}

	}

}
