/*
 * Runs the database-backed stores against a PostgreSQL database. Each test first drops and
 * recreates the account's schema and writes the repository config and a test properties file into
 * a temporary home folder. Tests either start the stores' mains in separate JVMs through
 * FSStoreTest.runMain, or set watt.server.homeDir and use the stores in-process. The tests check
 * results by counting rows over a separate connection.
 */
package com.wm.util.queue;

import static org.junit.Assert.*;

import com.wm.util.Password;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database stores against the PostgreSQL server that .ci/run starts on 127.0.0.1
 * (database, user and password wmtest); skipped when it is not reachable.
 */
public class RDBStoreTest {
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/wmtest";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;

	/**
	 * Opens a separate connection for each check, so counts see only committed rows.
	 */
	static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, "wmtest", "wmtest");
	}

	@Before
	public void freshSchemaAndConfig() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// the user's own schema comes first in the search path: every table goes there
			s.execute("DROP SCHEMA IF EXISTS wmtest CASCADE");
			s.execute("CREATE SCHEMA wmtest");
		} catch (SQLException e) {
			Assume.assumeNoException("PostgreSQL on 127.0.0.1 is not reachable", e);
		}
		dir = tmp.getRoot();
		new File(dir, "config").mkdir();
		Values cnf = new Values();
		cnf.put("driver", "org.postgresql.Driver");
		cnf.put("dburl", URL);
		cnf.put("user", "wmtest");
		// The password is stored in the form Password.getPasswd gives.
		cnf.put("password", new Password("wmtest").getPasswd());
		cnf.put("maxconns", "4");
		cnf.put("minconns", "1");
		// The connection settings are written with XMLCoder under config in the folder that serves
		// as the stores' home directory.
		new XMLCoder().writeToFile(new File(dir, "config/repository2.cnf"), cnf);
		try (FileOutputStream o = new FileOutputStream(new File(dir, "test.properties"))) {
			// test.properties names the MT test's table, sets its thread and iteration counts and
			// stores binary data as BYTEA.
			o.write(("watt.server.cluster.db=MTTest\nwatt.ValuesStoreTest.numThreads=3\n"
				+ "watt.ValuesStoreTest.numIters=4\nwatt.repo.longvarbin=BYTEA\n").getBytes());
		}
	}

	/**
	 * Returns the first column of the first row; fits single-value COUNT queries only.
	 */
	static int count(String sql) throws SQLException {
		try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void mainsStoreLockAndCountInTheDatabase() throws Exception {
		// a fresh schema: the main creates its table
		FSStoreTest.runMain(dir, "-Dwatt.repo.longvarbin=BYTEA", "com.wm.util.queue.RDBValuesHash", "k1", "v1");
		String out = FSStoreTest.runMain(dir, "com.wm.util.queue.RDBValuesHash", "k2", "v2");
		assertTrue(out, out.contains("The stored val= >>>k2=v2, VALUELOCK="));
		assertTrue(out, out.contains("The key=k1") && out.contains("The key=k2"));

		// 3 threads add 1 to a shared counter 4 times each under their lock stamps, and record
		// each counter value they wrote as a key: a lost update would write one value twice
		out = FSStoreTest.runMain(dir, "com.wm.util.queue.MTValuesHashTest", "test.properties");
		assertFalse(out, out.contains("failed in doWork"));
		// The 3 threads × 4 iterations give 12 recorded values, and one more row makes 13; the
		// final value 12 must appear exactly once.
		assertEquals(out, 13, count("SELECT COUNT(*) FROM \"MTTest\""));
		assertEquals(1, count("SELECT COUNT(*) FROM \"MTTest\" WHERE valuekey = '12'"));

		// The "create" argument adds a store to the directory; the second run without it reads
		// that store back, and the directory table holds one row.
		out = FSStoreTest.runMain(dir, "com.wm.util.queue.RDBMTDirValuesHash", "test.properties", "create");
		assertTrue(out, out.contains("was added to ClusterStoreDirStore1"));
		out = FSStoreTest.runMain(dir, "com.wm.util.queue.RDBMTDirValuesHash", "test.properties");
		assertTrue(out, out.contains("Values for key UNIQKEY  >>>__0=UNIQKEY<<<"));
		assertEquals(1, count("SELECT COUNT(*) FROM \"ClusterStoreDir\""));
	}

	@Test
	public void retryableErrorsStopAfterRetryCount() throws Exception {
		// the wrong column type's error is made retryable: the put gives up after 2 retries
		try (Connection c = connect()) {
			// The DATA column is an INTEGER, so writing the value's bytes fails with a type error.
			c.createStatement().execute("CREATE TABLE \"RDBTable\" (VALUE_KEY VARCHAR(200), DATA INTEGER, SIZE INTEGER, LOCK VARCHAR(200))");
		}
		String out = FSStoreTest.runMain(dir, "-Dwatt.repo.sql.retryable=IS OF TYPE INTEGER",
			"-Dwatt.repo.retryCount=2", "-Dwatt.repo.retryWait=10", "com.wm.util.queue.RDBValuesHash", "k", "v");
		assertTrue(out, out.contains("Exception in main") && out.contains("is of type integer"));
	}

	@Test
	public void stalePutLeavesNoOpenTransactionAndDropReportsSuccess() throws Exception {
		// These properties are set for the rest of the JVM and are not cleared.
		System.setProperty("watt.server.homeDir", dir.getPath());
		System.setProperty("watt.repo.longvarbin", "BYTEA");
		RDBValuesHash vh = RDBValuesHash.createStore("T1");
		Values v = new Values();
		v.put("n", "1");
		vh.put("k", v);
		try {
			// A put with a lock stamp that does not match is refused.
			vh.put("k", v, "stale");
			fail();
		} catch (ValuesHashNoLockException e) {
		}
		vh.remove("k");
		// The separate connection sees no row after remove, so the refused put left no transaction
		// holding the row.
		assertEquals(0, count("SELECT COUNT(*) FROM \"T1\""));
		assertTrue(vh.delete());
	}

	@Test
	public void failedIndexPutDropsTheNewTable() throws Exception {
		System.setProperty("watt.server.homeDir", dir.getPath());
		System.setProperty("watt.repo.longvarbin", "BYTEA");
		RDBMTDirValuesHash one = RDBMTDirValuesHash.create("S2Dir");
		RDBMTDirValuesHash two = RDBMTDirValuesHash.create("S2Dir");
		one.createValuesHash("a");
		String tables = "SELECT COUNT(*) FROM information_schema.tables WHERE table_name LIKE 'WEBM%'";
		int before = count(tables);
		try {
			// two's cache lacks a, so it gets as far as creating a table before the index put
			// fails on the duplicate key.
			two.createValuesHash("a"); // the key is in the index, but not in two's cache
			fail();
		} catch (ValuesHashException e) {
		}
		// An unchanged count of WEBM tables shows that the table made for the failed create was
		// dropped.
		assertEquals(before, count(tables));
	}

	@Test
	public void concurrentWritesOfOneNewKeyStoreOneRow() throws Exception {
		System.setProperty("watt.server.homeDir", dir.getPath());
		System.setProperty("watt.repo.longvarbin", "BYTEA");
		Values v = new Values();
		v.put("n", "1");
		Thread[] t = new Thread[3];
		Exception[] err = new Exception[1];
		for (int i = 0; i < t.length; i++) {
			// Each thread gets its own store instance on T3; the third one uses add, and the
			// others use put.
			RDBValuesHash vh = RDBValuesHash.createStore("T3");
			boolean add = i == 2;
			t[i] = new Thread(() -> {
				try {
					if (add) vh.add("k", v); else vh.put("k", v);
				} catch (Exception e) {
					err[0] = e;
				}
			});
		}
		try (Connection c = connect()) {
			// lookups go on, while inserts and updates wait until the lock is released
			c.setAutoCommit(false);
			// SHARE mode lets lookups through but holds back inserts and updates, so all three
			// threads find the key missing and queue their writes.
			c.createStatement().execute("LOCK TABLE \"T3\" IN SHARE MODE");
			for (Thread th : t) th.start();
			int waiting = 0;
			// Polls every 10 ms for up to about 5 s until three waiters are seen, counting
			// ungranted locks on T3 plus threads blocked on a Java monitor.
			for (int n = 0; n < 500 && waiting < t.length; n++) {
				Thread.sleep(10);
				waiting = count("SELECT COUNT(*) FROM pg_locks WHERE NOT granted AND relation = '\"T3\"'::regclass");
				for (Thread th : t) if (th.getState() == Thread.State.BLOCKED) waiting++;
			}
			// Commit releases the table lock, and the waiting writes must end with exactly one row
			// and no exception.
			c.commit();
		}
		for (Thread th : t) th.join();
		assertNull(err[0]);
		assertEquals(1, count("SELECT COUNT(*) FROM \"T3\""));
	}
}
