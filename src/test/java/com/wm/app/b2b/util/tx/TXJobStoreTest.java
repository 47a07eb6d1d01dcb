/*
 * Runs the job-log and job-id main programs in a child JVM in a temporary directory and checks the
 * files and lines they produce. It then drives TXJobStore over a local repository set up in each
 * test, and checks the credentials that JobMgrThread keeps per thread. The trust manager, the
 * static repository and the home-directory property are global. reset puts each back after every
 * test, so no state leaks into later tests.
 */
package com.wm.app.b2b.util.tx;

import static org.junit.Assert.*;

import com.wm.app.repo.RepositoryBase;
import com.wm.app.repo.RepositoryJndiTest;
import com.wm.app.repo.RepositoryToolsTest;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.security.TrustDeciderManager;
import com.wm.security.TrustManager;
import com.wm.security.wmTrustDecider;

import iaik.security.ssl.KeyAndCert;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TXJobLog.main and TXJobId.main in a child JVM, the job store over a local repository, and the
 * per-thread credentials of the job manager's trust decider.
 */
public class TXJobStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when the test instance is built, before any test can install the job manager's
	 * decider manager, so that reset can restore it.
	 */
	TrustDeciderManager trust = TrustManager.getManager();

	@After
	public void reset() {
		TrustManager.setManager(trust);
		// Clearing the static repository keeps a later test from seeing the one this test set up.
		RepositoryBase._repository = null;
		System.clearProperty("watt.server.homeDir");
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void logMainWritesEveryTargetAndCleansUp() throws Exception {
		File dir = tmp.getRoot();
		// Run with "x", the main writes every log target and prints the expected errors; "r"
		// removes the files; no argument prints usage.
		String out = RepositoryToolsTest.run(dir, "", "com.wm.app.b2b.util.tx.TXJobLog", "x");
		// Each line carries a prefix before the message, and the main log holds exactly the two
		// Hello lines.
		assertTrue(read(new File(dir, "main.log")).matches("[^\\n]+ Hello1 - main log\\R[^\\n]+ Hello2 - main log\\R"));
		assertTrue(read(new File(dir, "reset.log")).contains("Hello2 - reset log"));
		assertTrue(read(new File(dir, "os2.log")).contains("Hello1 - os2.log"));
		assertTrue(read(new File(dir, "osw2.log")).contains("Hello2 - osw2.log"));
		assertTrue(read(new File(dir, "os3.log")).contains("Howdy2 - os3.log"));
		// with watt.server.key set, the stream cannot be replaced; a null stream is refused
		assertEquals(out, 2, out.split("Expected error = ").length - 1);

		RepositoryToolsTest.run(dir, "", "com.wm.app.b2b.util.tx.TXJobLog", "r");
		assertFalse(new File(dir, "main.log").exists());
		assertFalse(new File(dir, "os3.log").exists());
		assertTrue(RepositoryToolsTest.run(dir, "", "com.wm.app.b2b.util.tx.TXJobLog").contains("usage: TXJobLog"));
	}

	@Test
	public void idMainWrapsTheCounter() throws Exception {
		String out = RepositoryToolsTest.run(tmp.getRoot(), "", "com.wm.app.b2b.util.tx.TXJobId");
		String[] lines = out.trim().split("\\R");
		assertEquals("Port=f70d", lines[1]);
		assertEquals(22, lines.length);
		assertTrue(lines[2], lines[2].matches("[0-9a-f]{16}7ffffffb"));
		assertTrue(lines[5], lines[5].endsWith("7ffffffe"));
		assertTrue(lines[6], lines[6].endsWith("00000000"));
		assertTrue(lines[21], lines[21].endsWith("0000000f"));
	}

	@Test
	public void storeKeepsJobsAndDataInTheRepository() throws Exception {
		RepositoryJndiTest.useLocalRepository(tmp.getRoot());

		TXJobStore store = new TXJobStore("gd");
		store.loadJobs();
		TXRmtJob job = new TXRmtJob("t1", null, 60000);
		// addJob returns false for a tid that is already stored.
		assertTrue(store.addJob("t1", job));
		assertFalse(store.addJob("t1", job));
		IData in = IDataFactory.create();
		ValuesEmulator.put(in, "msg", "hi");
		job.start("i", "s", in);
		// updateJob stores the input apart from the job: afterwards getData is null and getJobData
		// reads "hi" from the store.
		store.updateJob(job);
		assertNull(job.getData());
		assertEquals("hi", ValuesEmulator.get(store.getJobData(job), "msg"));
		assertTrue(store.addJob("t2", new TXRmtJob("t2", null, 60000)));
		store.removeJob("t2");
		// After removeJob, jobGone reports the tid as gone.
		assertTrue(store.jobGone("t2"));

		// a new store loads the job back from the repository
		TXJobStore again = new TXJobStore("gd");
		// A second store over the same repository loads only t1, since t2 was removed.
		assertEquals(Collections.singletonList("t1"), Collections.list(again.loadJobs().keys()));
		TXRmtJob back = (TXRmtJob)again.getJob("t1");
		// The reloaded job is a separate object rebuilt from the repository, still pending and
		// with its service and data.
		assertNotSame(job, back);
		assertTrue(back.isPending());
		assertEquals("s", back.getSvc());
		assertEquals("hi", ValuesEmulator.get(again.getJobData(back), "msg"));
	}

	@Test
	public void clusterStoreRefusesATidTwiceAndReportsNoData() throws Exception {
		RepositoryJndiTest.useLocalRepository(tmp.getRoot());
		// With cluster awareness on, a second job object under the same tid is refused, and a job
		// that was never started reports no data; the property is cleared in finally.
		System.setProperty("watt.server.cluster.aware", "true");
		try {
			TXJobStore store = new TXJobStore("gd");
			store.loadJobs();
			TXRmtJob job = new TXRmtJob("t1", null, 60000);
			assertTrue(store.addJob("t1", job));
			assertFalse(store.addJob("t1", new TXRmtJob("t1", null, 60000)));
			assertFalse(store.jobHasData(job));
		} finally {
			System.clearProperty("watt.server.cluster.aware");
		}
	}

	@Test
	public void jobThreadsCarryTheirOwnCredentials() throws Exception {
		// Installs the job manager's trust decider manager; reset restores the earlier one
		// afterwards.
		TxJobMgrTrustDeciderManager.init();
		final PrivateKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		final Object[] seen = new Object[3];
		// The key set inside the JobMgrThread is seen by that thread and by the trust decider it
		// creates.
		JobMgrThread t = new JobMgrThread(null) {
			public void run() {
				TrustManager.setKeyAndChain(new KeyAndCert(new X509Certificate[0], key));
				seen[0] = TrustManager.getKeyAndChain();
				seen[1] = TrustManager.getManager().createTrustDecider();
			}
		};
		t.start();
		t.join();
		// Read on the test thread after join, and it must be null, so the job thread's key did not
		// reach this thread.
		seen[2] = TrustManager.getKeyAndChain();
		assertSame(key, ((KeyAndCert)seen[0]).getPrivateKey());
		assertSame(key, ((wmTrustDecider)seen[1]).getPrivateKey());
		assertNull(seen[2]);
	}
}
