/*
 * Exercises ThreadPool, MeteredThreadGroup and JDBCConnectionPoolMgr: allocation, return and
 * release, waits with a timeout, double returns, interrupts during waits and connection reuse and
 * expiry. The JDBC test first checks that the database is reachable and is skipped when it is not.
 * Pools are sized small so that allocation runs out after one or two objects and the waiting paths
 * are reached.
 */
package com.wm.util.pool;

import static org.junit.Assert.*;

import com.wm.util.BasisRuntimeException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

public class PoolTest {
	// the PostgreSQL server and account that .ci/run sets up
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/wmtest";
	static final String USER = "wmtest";
	static final String PW = "wmtest";

	@Test
	public void threadPoolRunsTargetsOnPooledThreads() throws Exception {
		ThreadPool tp = new ThreadPool(1, 2, "test");
		final CountDownLatch done = new CountDownLatch(5);
		final Set<String> names = Collections.synchronizedSet(new HashSet<String>());
		for (int i = 0; i < 5; i++) {
			((PooledThread) tp.allocate()).runTarget(() -> {
				names.add(Thread.currentThread().getName());
				done.countDown();
			});
		}
		assertTrue(done.await(10, TimeUnit.SECONDS));
		tp.waitIdle();
		assertEquals(0, tp.used());
		assertTrue(names.toString(), names.size() <= 2);

		PooledObject a = tp.allocate();
		PooledThread b = (PooledThread) tp.allocate();
		long t = System.currentTimeMillis();
		// Both threads are out, so the timed allocate gives null; the 150 ms lower bound leaves
		// room for timer granularity.
		assertNull(tp.allocate(200));
		assertTrue(System.currentTimeMillis() - t >= 150);
		try {
			b.runTarget(null);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("runnable target is null"));
		}
		a.poolReturn();
		b.poolReturn();
		try {
			// A second return of an object already back in the pool must throw.
			b.poolReturn();
			fail("a second return of the same object");
		} catch (BasisRuntimeException e) {
		}
		tp.releaseAll();
		assertEquals(0, tp.used());
	}

	/**
	 * Turns an unreachable server into a skipped test instead of a failure.
	 */
	static void assumeDatabase() {
		try {
			DriverManager.getConnection(URL, USER, PW).close();
		} catch (SQLException e) {
			Assume.assumeNoException("PostgreSQL on 127.0.0.1 is not reachable", e);
		}
	}

	@Test
	public void jdbcPoolHandsOutReusesAndExpires() throws Exception {
		assumeDatabase();
		JDBCConnectionPoolMgr mgr = JDBCConnectionPoolMgr.create();
		int h = mgr.createConnectionPool("org.postgresql.Driver", URL, USER, PW, 0, 2, 300);
		// The same driver, URL, account and settings give back the existing pool's handle rather
		// than a new pool.
		assertEquals(h, mgr.createConnectionPool("org.postgresql.Driver", URL, USER, PW, 0, 2, 300));

		Connection c1 = mgr.getConnection(h);
		try (ResultSet rs = c1.createStatement().executeQuery("SELECT 1")) {
			assertTrue(rs.next());
		}
		mgr.releaseConnection(h, c1);
		// A released connection is handed out again before a new one is opened.
		assertSame(c1, mgr.getConnection(h));
		Connection c2 = mgr.getConnection(h);
		assertNotSame(c1, c2);
		// removeConnection closes the connection instead of returning it to the pool.
		mgr.removeConnection(h, c2);
		assertTrue(c2.isClosed());
		mgr.releaseConnection(h, c1);

		Thread.sleep(1200); // idle past the expire time, swept every 360 ms
		assertTrue(c1.isClosed());
		// Once the pool is removed, its handle no longer gives connections and getConnection
		// throws SQLException.
		assertTrue(mgr.removeConnPool(h));
		try {
			mgr.getConnection(h);
			fail();
		} catch (SQLException e) {
		}
	}

	@Test
	public void countIncludesObjectsAddedWhenAllWereTaken() {
		ThreadPool tp = new ThreadPool(1, 2, "count");
		// The second allocate needs an object beyond the first, so count must include it while
		// available is 0.
		PooledObject a = tp.allocate();
		PooledObject b = tp.allocate();
		assertEquals(2, tp.count());
		assertEquals(0, tp.available());
		a.poolReturn();
		b.poolReturn();
		tp.releaseAll();
	}

	@Test
	public void interruptedWaitsKeepTheInterrupt() throws Exception {
		final ThreadPool tp = new ThreadPool(1, 1, "interrupt");
		PooledObject a = tp.allocate();
		// Written by the two threads and read only after join, which makes their writes visible
		// here.
		final boolean[] flags = new boolean[2];
		Thread idle = new Thread(() -> {
			tp.waitIdle();
			flags[0] = Thread.currentThread().isInterrupted();
		});
		Thread alloc = new Thread(() -> {
			PooledObject o = tp.allocate();
			flags[1] = o != null && Thread.currentThread().isInterrupted();
			if (o != null) o.poolReturn();
		});
		idle.start();
		alloc.start();
		// Gives both threads time to start waiting: idle because a is out, and alloc because the
		// pool's single object is taken.
		Thread.sleep(200);
		idle.interrupt();
		alloc.interrupt();
		idle.join(2000);
		assertFalse("waitIdle ignores the interrupt", idle.isAlive());
		assertTrue(flags[0]);
		// a is returned only after the idle check, so alloc was still waiting when interrupted and
		// must now get the object with its interrupt flag still set.
		a.poolReturn();
		alloc.join(2000);
		assertTrue("allocate gives no object or loses the interrupt", flags[1]);
		tp.releaseAll();
	}

	@Test
	public void meteredGroupCompleteAllReturnsOnceAllEnded() throws Exception {
		final MeteredThreadGroup mtg = new MeteredThreadGroup(2);
		mtg.begin();
		mtg.end();
		// Run on its own thread and joined with a timeout, so a completeAll that hangs fails the
		// test instead of blocking it.
		Thread t = new Thread(mtg::completeAll);
		t.start();
		t.join(2000);
		assertFalse("completeAll waits after all threads ended", t.isAlive());
	}
}
