/*
 * Maps string keys to per-key RDBLMTValuesHash stores, each backed by its own table. The
 * key-to-table-name pairs are recorded in a directory store named by the constructor argument.
 * Construction loads every persisted pair into the _dirIdx cache, then starts a daemon
 * VHLockTimeoutMgr that periodically calls releaseExpiredLocks on each cached store when a maximum
 * lock duration is set. createValuesHash generates a table name, opens the store and persists the
 * pair; delete removes both; get serves from the cache and falls back to the directory store. The
 * public lookup and update methods synchronize on the instance, while table-name generation uses
 * the static _sync.
 */
package com.wm.util.queue;

import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.queue.resources.ValuesHashExceptionBundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class RDBMTDirValuesHash implements MTDirValuesHash {

	/**
	 * Persists key to a Values holding the "tablename" entry; _dirIdx caches key to entry in
	 * memory.
	 */
	MTValuesHash _dirIdxVHash = null;

	Hashtable _dirIdx = null;

	boolean _remote = false;

	/**
	 * -1 means unset; only positive values are ever applied by the constructor.
	 */
	int _maxLockDuration = -1;

	int _indefLockWait = -1;

	Thread _lockBreaker = null;

	/**
	 * Shared counter for table names, incremented under _sync, so the first generated name uses 3.
	 */
	static long _nextHandle = 2;

	static Object _sync = new Object(); // Used to atomic sync under JVM, not
										// cluster

	final static String RDBVH_TABLENAME_KYWD = "tablename";

	RDBMTDirValuesHash(String name) throws ValuesHashException, IOException {
		this(name, false, -1, -1);
	}

	RDBMTDirValuesHash(String name, boolean remote) throws ValuesHashException, IOException {
		this(name, remote, -1, -1);
	}

	RDBMTDirValuesHash(String name, boolean remote, int maxLock, int lockWait)
			throws ValuesHashException, IOException {

		// Settings are stored before readIndex and before the lock breaker starts, because loaded
		// entries read _indefLockWait and VHLockTimeoutMgr reads _maxLockDuration in its
		// constructor.
		if (maxLock > 0)
			setMaxLockDuration(maxLock);

		if (lockWait > 0)
			setIndefLockWait(lockWait);

		_remote = remote;
		_dirIdx = new Hashtable();
		_dirIdxVHash = RDBLMTValuesHash.create(name);
		readIndex();

		/*
		 * Check maxLockDuration during every timeout duration, or every 10
		 * minutes. Done once per MTDirValuesHash store (as opposed to
		 * MTValuesHash store)
		 */
		_lockBreaker = new VHLockTimeoutMgr(this);
		_lockBreaker.setDaemon(true);
		_lockBreaker.start();
	}

	/* Create local mt-dir */
	public static RDBMTDirValuesHash create(String name) throws ValuesHashException, IOException {
		return new RDBMTDirValuesHash(name, false, -1, -1);
	}

	/*
	 * Create mt-dir with the given remote flag.
	 */
	public static RDBMTDirValuesHash create(String name, boolean remote) throws ValuesHashException,
			IOException {
		return new RDBMTDirValuesHash(name, remote, -1, -1);
	}

	/*
	 * Create mt-dir with extra params. If maxLock is >0, VH locks older than
	 * maxLock ms are released periodically. If lockWait is >0, it is passed
	 * on as the indefinite lock wait of each VH store.
	 */
	public static RDBMTDirValuesHash create(String name, boolean remote, int maxLock, int lockWait)
			throws ValuesHashException, IOException {
		return new RDBMTDirValuesHash(name, remote, maxLock, lockWait);
	}

	public MTValuesHash createValuesHash(String key) throws ValuesHashException {
		RDBMTDirHashEntry newentry = null;
		MTTxContext ctx = new MTStringTxContext();

		// Rejects null, empty and keys of 0xfffe (65534) or more characters.
		if (key == null || key.length() == 0 || key.length() >= 0xfffe)
			throw new ValuesHashException("Invalid Key or key length length");

		synchronized (this) {
			try {
				if (_dirIdx.containsKey(key))
					throw new ValuesHashException("Duplicate key");

				newentry = new RDBMTDirHashEntry(this, key);
				Values v = new Values();
				v.put(RDBVH_TABLENAME_KYWD, newentry.getTableName());

				// The index is written before the cache, so a failed put leaves _dirIdx untouched
				// while the catch below removes the new store.
				_dirIdxVHash.put(ctx, key, v);
				_dirIdx.put(key, newentry);
			} catch (IOException e) {
				throw new ValuesHashException(e);
			} catch (ValuesHashException e) {
				// The index put failed after the new entry made its table.
				if (newentry != null)
					newentry.delete();
				throw e;
			}
		}
		return newentry._valuesHash;
	}

	public void delete(String key) throws ValuesHashException {
		MTTxContext ctx = new MTStringTxContext();
		if (key == null || key.length() == 0 || key.length() >= 0xfffe)
			throw new ValuesHashException("Invalid Key or key length length");

		synchronized (this) {
			RDBMTDirHashEntry entry = (RDBMTDirHashEntry) _dirIdx.get(key);

			if (entry == null)
				throw new ValuesHashException("No ValuesHash found for this key");
			// Drops the key from the persisted index and the cache first, then closes and deletes
			// the store.
			_dirIdxVHash.remove(ctx, key);
			_dirIdx.remove(key);
			entry.delete();
		}
	}

	public MTValuesHash get(String key) throws ValuesHashException {

		if (key == null || key.length() == 0 || key.length() >= 0xfffe)
			throw new ValuesHashException(ValuesHashExceptionBundle.class,
					ValuesHashExceptionBundle.VH_KEY_EXISTS, "");

		synchronized (this) {
			RDBMTDirHashEntry entry = (RDBMTDirHashEntry) _dirIdx.get(key);

			if (entry == null)
			{
				/* Not cached yet, look it up in the directory store */
					entry = readIndex(key);
			}
			if (entry == null)
				return null;
			return entry._valuesHash;
		}
	}

	public Enumeration keys() {
		try {
			// Enumerates only cached keys, not a fresh read of the directory store.
			return _dirIdx.keys();
		} catch (Exception e) {
			return null;
		}
	}

	public static void main(String argv[]) throws Exception {
		RDBMTDirValuesHash rdbmtdvh;
		MTValuesHash store;
		Values val;
		boolean create;
		if (argv.length == 0) {
			System.err.println("Usage: RDBMTDirValuesHash config-file <create> ");
			System.exit(-1);
		}

		readConfig(argv[0]);

		// Any second argument selects create mode; one argument reads the stored value back.
		create = (argv.length == 2) ? true : false;
		if (create) {
			rdbmtdvh = new RDBMTDirValuesHash("ClusterStoreDir");

			store = rdbmtdvh.createValuesHash("ClusterStoreDirStore1");

			val = new Values();
			val.put("UNIQKEY");
			store.add(new MTStringTxContext(), "UNIQKEY", val);
			System.err.println("Values " + val.toString()
					+ " was added to ClusterStoreDirStore1 in ClusterStoreDir container ");
		} else {
			rdbmtdvh = new RDBMTDirValuesHash("ClusterStoreDir");
			store = rdbmtdvh.get("ClusterStoreDirStore1");
			val = store.get(new MTStringTxContext(), "UNIQKEY");
			System.err.println("Values for key UNIQKEY " + val.toString());
		}
	}

	static void readConfig(String propertyFile) throws FileNotFoundException, IOException {
		FileInputStream fis = new FileInputStream(propertyFile);
		try {
			Config.loadProperties(fis);
		} finally {
			fis.close();
		}
	}

	private void readIndex() throws IOException, ValuesHashException {
		String key;
		RDBMTDirHashEntry newentry;
		MTTxContext ctx = new MTStringTxContext();
		Enumeration enumeration = _dirIdxVHash.keys(ctx);
		Values v;

		while (enumeration.hasMoreElements()) {
			key = (String) enumeration.nextElement();
			v = _dirIdxVHash.get(ctx, key);
			if (v != null) {
				String tableName = v.getString(RDBVH_TABLENAME_KYWD);
				// Entries without a "tablename" value use the key itself as table name.
				if (tableName == null)
					tableName = key;
				newentry = new RDBMTDirHashEntry(this, key, tableName);
				_dirIdx.put(key, newentry);
			}
		}
	}

	/**
	 * Synchronized on this
	 */
	private RDBMTDirHashEntry readIndex(String key) throws ValuesHashException {

		RDBMTDirHashEntry newentry;
		MTTxContext ctx = new MTStringTxContext();

		try {
			Values v = _dirIdxVHash.get(ctx, key);
			if (v != null) {
				String tableName = v.getString(RDBVH_TABLENAME_KYWD);
				if (tableName == null)
					tableName = key;
				newentry = new RDBMTDirHashEntry(this, key, tableName);
				// Re-entrant when called from get, which already holds this monitor.
				synchronized (this) {
					_dirIdx.put(key, newentry);
				}
				return newentry;
			}
		} catch (IOException ioe) {
			throw new ValuesHashException(ioe.getMessage());
		}
		return null;
	}

	public void setIndefLockWait(int wait) {
		_indefLockWait = wait;
	}

	public void setMaxLockDuration(int dur) {
		_maxLockDuration = dur;
	}

	public int size() {
		try {
			return _dirIdx.size();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * RDBMTDirHashEntry Encapsulates hashtable entry Can create or re-create
	 * entry
	 */
	class RDBMTDirHashEntry {
		String _key = null;

		RDBLMTValuesHash _valuesHash = null;

		RDBMTDirValuesHash _parent = null;

		String _tableName = null;

		public RDBMTDirHashEntry(RDBMTDirValuesHash parent, String key) throws IOException,
				ValuesHashException {
			_key = key;
			_parent = parent;

			String postfix;
			String prefix;

			synchronized (_sync) {
				// The name joins "WEBM", the counter and the current millis, so counter 3 at
				// millis 1000 gives "WEBM31000".
				postfix = new Long(System.currentTimeMillis()).toString();
				prefix = Long.toString(++_nextHandle);
				_tableName = new StringBuffer("WEBM").append(prefix).append(postfix).toString();
			}
			if (_parent != null) {
				initParent();
			}
		}

		public RDBMTDirHashEntry(RDBMTDirValuesHash parent, String key, String tableName)
				throws IOException, ValuesHashException {
			_key = key;
			_parent = parent;
			_tableName = tableName;

			if (_parent != null) {
				initParent();
			}
		}

		public void delete() {
			// Fields are cleared and close or delete failures are swallowed; the null _valuesHash
			// is skipped by the lock breaker.
			_key = null;
			_tableName = null;
			try {
				_valuesHash.close();
			} catch (IOException ioe) {
			}
			try {
				_valuesHash.deleteStore();
			} catch (ValuesHashException ioe) {
			}
			_valuesHash = null;
		}

		public String getKey() {
			return _key;
		}

		public String getTableName() {
			return _tableName;
		}

		private void initParent() throws IOException, ValuesHashException {
			_valuesHash = RDBLMTValuesHash.create(_tableName, _key, null);
			if (_parent._indefLockWait > 0)
				_valuesHash.setIndefLockWait(_indefLockWait);
		}

		public void setParent(RDBMTDirValuesHash parent) throws IOException, ValuesHashException {
			_parent = parent;
			// The store is reopened only when a table name is known.
			if (_parent != null && _tableName != null)
				initParent();
		}

		public String toString() {
			if (_key == null)
				return "key=[:no key]";
			return new StringBuffer("key=[").append(_key).append("], tableName=[")
					.append(_tableName).append("]").toString();
		}

	}

	static class VHLockTimeoutMgr extends Thread {
		private final RDBMTDirValuesHash owner;

		private int _sleepInterval;

		private boolean _state;

		public VHLockTimeoutMgr(RDBMTDirValuesHash owner) {
			this.owner = owner;
			/*
			 * Sleep for ten min intervals, or maxLockDuration if it is set
			 */
			_sleepInterval = 600000;
			_state = true;
			// A positive maxLockDuration of 30000 makes the check run every 30 s; otherwise every
			// 600000 ms.
			if (owner._maxLockDuration > 0)
				_sleepInterval = owner._maxLockDuration;
		}

		public void run() {

			while (_state) {
				synchronized (this) {
					try {
						// The timed wait lets shutdown's notify end the sleep early, after which
						// _state is re-checked.
						wait(_sleepInterval);
					} catch (InterruptedException ie) {
					}
				}
				if (owner._maxLockDuration > 0) {
					Enumeration enumeration = owner._dirIdx.elements();
					while (enumeration.hasMoreElements()) {
						RDBMTDirHashEntry entry = (RDBMTDirHashEntry) enumeration.nextElement();
						RDBLMTValuesHash vh = entry._valuesHash;
						if (vh != null)
							vh.releaseExpiredLocks(owner._maxLockDuration);
					}
				}
			}
		}

		public void shutdown() {
			_state = false;
			synchronized (this) {
				this.notify();
			}
		}
	}
}
