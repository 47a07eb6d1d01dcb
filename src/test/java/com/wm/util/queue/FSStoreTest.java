/*
 * Tests the file-system queue and value stores: FSQueue leases with commit and rollback and their
 * replay from the log after a restart, FSValuesHash and the directory stores FSDirValuesHash and
 * FSMTDirValuesHash, per-thread entry locks, and the factory. It also checks that a failed index
 * write or remove leaves files and open tables consistent. runMain starts the stores' main classes
 * in separate JVMs inside a temporary folder, and RDBStoreTest reuses it for the database mains.
 */
package com.wm.util.queue;

import static org.junit.Assert.*;

import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs java with the test class path and the given options, main class and arguments, in a new
	 * JVM whose working directory is dir; returns its output.
	 */
	static String runMain(File dir, String... javaArgs) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// Uses the running JVM's own java binary.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		// Surefire puts the test classes on this property rather than java.class.path, so the
		// child falls back to java.class.path only outside surefire.
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(javaArgs));
		// Output goes to a file rather than a pipe, so a child that prints a lot cannot block on a
		// full pipe buffer.
		File log = File.createTempFile("out", ".txt", dir);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// A child still running after 60 s is killed, and the output is read before the asserts so
		// a failure message shows what it printed.
		if (!ended) p.destroyForcibly().waitFor();
		String out = new String(java.nio.file.Files.readAllBytes(log.toPath()));
		assertTrue("still running: " + out, ended);
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test
	public void mainsStoreAndDrainTheQueue() throws Exception {
		// The working directory is the temporary folder, so the queue files the main writes, such
		// as q/queue.log, land there.
		String out = runMain(tmp.getRoot(), "com.wm.util.queue.QueueTest", "-t", "1");
		assertTrue(out, out.contains("TEST: loop 1 enq/deq 2500 items."));
		assertTrue(out, out.contains("HASH: (entries=0,"));
		assertTrue(new File(tmp.getRoot(), "q/queue.log").exists());

		String store = new File(tmp.getRoot(), "vh").getPath();
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			// Run in-process with stdout swapped and restored in finally; the store it leaves is
			// reopened below to check its contents.
			ValuesHashTest.main(new String[] { "-t", store });
		} finally {
			System.setOut(old);
		}
		assertTrue(b.toString(), b.toString().startsWith("(entries=2,"));
		FSValuesHash vh = FSValuesHash.create(null, store);
		assertEquals(400, ((byte[]) vh.get("BIG400").get("large")).length);
		assertNull(vh.get("SML100"));
		vh.close();
	}

	@Test
	public void queueLeasesCommitsRollsBackAndReplays() throws Exception {
		File dir = tmp.newFolder("q");
		FSQueue q = new FSQueue(dir);
		for (String n : new String[] { "a", "b", "c" }) {
			Values v = new Values();
			v.put("n", n);
			q.enqueue(v);
		}
		QueueItem a = q.dequeue();
		// Rollback puts the leased item back at the front, so the next dequeue gives "a" again.
		q.rollbackDequeue(a);
		a = q.dequeue();
		assertEquals("a", a.getValues().getString("n"));
		q.commitDequeue(a);
		QueueItem b = q.dequeue(); // leased, never committed
		assertEquals("b", b.getValues().getString("n"));
		q.close();

		// b was leased but never committed, so on reopen the log replays it ahead of c.
		q = new FSQueue(dir); // the log puts the open lease back in front
		QueueItem i = q.dequeue();
		assertEquals("b", i.getValues().getString("n"));
		q.commitDequeue(i);
		i = q.dequeue();
		assertEquals("c", i.getValues().getString("n"));
		q.commitDequeue(i);
		assertTrue(q.isEmpty());
		// An empty queue makes the timed dequeue return null after 50 ms instead of blocking.
		assertNull(q.dequeue(50));
		q.close();
	}

	static void add(FSQueue q, String... names) throws Exception {
		for (String n : names) {
			Values v = new Values();
			v.put("n", n);
			q.enqueue(v);
		}
	}

	/** The name of the next item, left leased, or null when none comes within 50 ms. */
	static String next(FSQueue q) throws Exception {
		QueueItem i = q.dequeue(50);
		return i == null ? null : i.getValues().getString("n");
	}

	@Test
	public void waitingItemsSurviveTwoRestarts() throws Exception {
		File dir = tmp.newFolder("q");
		FSQueue q = new FSQueue(dir);
		add(q, "a", "b");
		assertEquals("a", next(q)); // leased, never committed
		q.close();
		// An open and close with no dequeue must keep both the open lease and the waiting item for
		// the next start.
		new FSQueue(dir).close();
		q = new FSQueue(dir);
		assertEquals("a", next(q));
		assertEquals("b", next(q));
		q.close();
	}

	@Test
	public void itemAddedAfterRollbackOnEmptyQueueIsServed() throws Exception {
		FSQueue q = new FSQueue(tmp.newFolder("q"));
		add(q, "a", "b");
		QueueItem a = q.dequeue();
		// Both items are now leased, so nothing is waiting when a is rolled back.
		q.dequeue();
		q.rollbackDequeue(a);
		// c, added after the rollback, must still be served after a.
		add(q, "c");
		assertEquals("a", next(q));
		assertEquals("c", next(q));
		q.close();
	}

	/** Runs r on another thread (another lock context) and returns what it returned. */
	static Object onOtherThread(java.util.concurrent.Callable<Object> r) throws Exception {
		java.util.concurrent.FutureTask<Object> f = new java.util.concurrent.FutureTask<Object>(r);
		new Thread(f).start();
		try {
			return f.get(10, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException e) {
			// An exception from r is returned instead of thrown, so callers can test its type with
			// instanceof; a task still running after 10 s makes get throw TimeoutException.
			return e.getCause();
		}
	}

	@Test
	public void entryLocksAreHeldPerThread() throws Exception {
		String root = tmp.newFolder("mt").getPath();
		// Each call below builds a new MTLocalTxContext on the same thread, so any lock carried
		// across calls belongs to the thread, not the context.
		final MTValuesHash vh = FSMTDirValuesHash.create(root, -1, -1).createValuesHash("store");
		final Values v = new Values();
		v.put("n", "1");
		assertTrue(vh.add(new MTLocalTxContext(), "k", v));
		// A get with EXCLUSIVE leaves this thread holding the entry's lock.
		assertNotNull(vh.get(new MTLocalTxContext(), "k", MTValuesHash.EXCLUSIVE));
		// The other thread's 200 ms lock attempt times out and gives false.
		assertEquals(Boolean.FALSE, onOtherThread(() -> vh.lockEntry(new MTLocalTxContext(), "k", MTValuesHash.EXCLUSIVE, 200)));
		// A put from a thread without the lock is refused with ValuesHashNoLockException.
		assertTrue(onOtherThread(() -> { vh.put(new MTLocalTxContext(), "k", v); return null; }) instanceof ValuesHashNoLockException);

		v.put("n", "2");
		vh.put(new MTLocalTxContext(), "k", v); // this thread holds the lock; put releases it
		assertEquals(Boolean.TRUE, onOtherThread(() -> {
			boolean got = vh.lockEntry(new MTLocalTxContext(), "k", MTValuesHash.EXCLUSIVE, 200);
			vh.unlockEntry(new MTLocalTxContext(), "k");
			return got;
		}));

		// A second instance over the same root reads the value from disk, so the put was
		// persisted.
		MTDirValuesHash again = FSMTDirValuesHash.create(root, -1, -1);
		assertEquals("2", again.get("store").get(new MTLocalTxContext(), "k").getString("n"));
	}

	@Test
	public void ownerLocksWholeHashTwice() throws Exception {
		final MTValuesHash vh = FSMTDirValuesHash.create(tmp.newFolder("mt").getPath(), -1, -1).createValuesHash("s");
		// Both calls run on one thread, and the second must succeed because that thread already
		// owns the lock.
		assertEquals(Boolean.TRUE, onOtherThread(() -> vh.lockValuesHash(new MTLocalTxContext())
			&& vh.lockValuesHash(new MTLocalTxContext())));
	}

	@Test
	public void directoriesAndFactory() throws Exception {
		FSDirValuesHash dir = FSDirValuesHash.create(tmp.newFolder("dir").getPath());
		dir.createValuesHash("a").put("k", new Values());
		try {
			// An empty name is rejected before any file is made.
			dir.createValuesHash("");
			fail();
		} catch (ValuesHashException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid Key or key length"));
		}
		try {
			dir.createValuesHash("a");
			fail();
		} catch (ValuesHashException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Duplicate key"));
		}
		// A fresh instance over the same path finds a and its key, so the directory index was
		// written to disk.
		assertNotNull(FSDirValuesHash.create(tmp.getRoot() + "/dir").get("a").get("k"));

		String path = new File(tmp.getRoot(), "f").getPath();
		ValuesHashFactory.create(path).close();
		assertTrue(new File(path).exists());
		// With these two properties set, the factory makes its store at path plus ".vdb"; they are
		// cleared in finally so other tests see the default.
		System.setProperty("watt.server.cluster.aware", "true");
		System.setProperty("watt.server.cluster.storeProvider", "com.wm.util.queue.FSValuesHashFactory");
		try {
			ValuesHashFactory.create(path).close();
		} finally {
			System.clearProperty("watt.server.cluster.aware");
			System.clearProperty("watt.server.cluster.storeProvider");
		}
		assertTrue(new File(path + ".vdb").exists());
	}

	@Test
	public void hashtablesMadeInOneMillisecondGetTheirOwnFiles() throws Exception {
		// Entries made back to back, often within one millisecond, must still get different file
		// names.
		assertNotEquals(new FSDirHashEntry(null, "a").getFilename(), new FSDirHashEntry(null, "b").getFilename());
	}

	@Test
	public void failedIndexWriteLeavesNoHashtableFile() throws Exception {
		File root = tmp.newFolder("fs");
		FSDirValuesHash dir = FSDirValuesHash.create(root.getPath());
		dir.createValuesHash("a");
		// A size limit of 1 makes the next index write fail.
		dir._dirIdxVHash.setSizeLimit(1);
		try {
			dir.createValuesHash("b");
			fail();
		} catch (ValuesHashException e) {
		}
		// Only the index and a's file remain, so b's table file was removed when its index entry
		// could not be written.
		assertEquals(2, root.list().length); // the index and a's file

		root = tmp.newFolder("mt");
		FSMTDirValuesHash mt = FSMTDirValuesHash.create(root.getPath());
		mt.createValuesHash("a");
		((FSValuesHash) mt._dirIdxVHash._context).setSizeLimit(1);
		try {
			mt.createValuesHash("b");
			fail();
		} catch (ValuesHashException e) {
		}
		assertEquals(2, root.list().length);
	}

	@Test
	public void failedIndexRemoveKeepsTheHashtableOpen() throws Exception {
		FSDirValuesHash dir = FSDirValuesHash.create(tmp.newFolder("fs").getPath());
		dir.createValuesHash("a").put("k", new Values());
		// A closed index makes the index remove fail, and the table must stay open and readable.
		dir._dirIdxVHash.close();
		try {
			dir.delete("a");
			fail();
		} catch (ValuesHashException e) {
		}
		assertNotNull(dir.get("a").get("k"));

		FSMTDirValuesHash mt = FSMTDirValuesHash.create(tmp.newFolder("mt").getPath());
		mt.createValuesHash("a").add(new MTLocalTxContext(), "k", new Values());
		((FSValuesHash) mt._dirIdxVHash._context).close();
		try {
			mt.delete("a");
			fail();
		} catch (ValuesHashException e) {
		}
		assertNotNull(mt.get("a").get(new MTLocalTxContext(), "k"));
	}

	@Test
	public void iDataStoreIsNotReadWithTheOtherCoder() throws Exception {
		String path = new File(tmp.getRoot(), "idata").getPath();
		// A store written with the flag set is refused by an open without it, reporting a version
		// mismatch, and reads back once opened with the flag again.
		FSValuesHash vh = FSValuesHash.create(path, true);
		Values v = new Values();
		v.put("n", "1");
		vh.put("k", v);
		vh.close();
		try {
			FSValuesHash.create(path).close();
			fail();
		} catch (java.io.IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("version mismatch"));
		}
		vh = FSValuesHash.create(path, true);
		assertEquals("1", vh.get("k").getString("n"));
		vh.close();
	}
}
