/*
 * Tests the remote job manager through its public calls. init creates the single manager; startJob
 * hands out job ids, executeJob submits each job's call to the Remote context, and retrieveJob,
 * getJobStatus and endJob read and clear the outcome. Each test builds its manager on a fresh
 * local repository in the temporary folder. reset shuts the manager down and restores the JVM-wide
 * trust decider manager, the repository and the home property, so the next init starts clean.
 * Remote records every service name it is asked for, and the tests read that record to check call
 * order and to wait for background attempts.
 */
package com.wm.app.b2b.util.tx;

import static org.junit.Assert.*;

import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.client.TContext;
import com.wm.app.b2b.util.tx.resources.TXJobExceptionBundle;
import com.wm.app.repo.RepositoryBase;
import com.wm.app.repo.RepositoryJndiTest;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.security.TrustDeciderManager;
import com.wm.security.TrustManager;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The job manager through its own public calls, on a job store in a local repository in a
 * temporary folder. The jobs' context is a TContext whose remote call is answered here.
 */
public class TXRmtJobMgrTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Answers by service name: "down" is unreachable, "flaky" too while up is false, "broken"
	 * refuses, "error" reports a service error; others echo "msg".
	 */
	public static class Remote extends TContext {
		/**
		 * The retry test polls this list while jobs run in the background, so the list is
		 * synchronized; repository() clears it before each test so each test sees only its own
		 * calls.
		 */
		static List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * volatile so that a change made on the test thread is seen by whichever thread calls
		 * clusterInvokeJob; repository() sets it back to true.
		 */
		static volatile boolean up = true;

		public IData clusterInvokeJob(String ifc, String svc, IData data) throws ServiceException, TXJobException {
			// The name is recorded before any outcome is chosen, so failed attempts count in calls
			// too.
			calls.add(svc);
			if (svc.equals("down") || (svc.equals("flaky") && !up))
				throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_SERVER_UNREACHABLE, "", true);
			if (svc.equals("broken"))
				throw new TXJobException("refused");
			if (svc.equals("error"))
				throw new ServiceException("bad input");
			IData out = IDataFactory.create();
			// A successful call returns only echo, copied from the request's msg, which is what
			// the tests read back through retrieveJob.
			ValuesEmulator.put(out, "echo", ValuesEmulator.get(data, "msg"));
			return out;
		}
	}

	StringWriter log = new StringWriter();
	// the manager installs its trust decider manager JVM-wide; put back the one before
	TrustDeciderManager trust = TrustManager.getManager();

	@Before
	public void repository() throws Exception {
		RepositoryJndiTest.useLocalRepository(tmp.getRoot());
		Remote.calls.clear();
		Remote.up = true;
	}

	@After
	public void reset() throws Exception {
		// The true form is used here because a test may end with jobs still pending or the manager
		// still accessed; the false form is refused while the manager is in use, as
		// requestsOutOfTurnAreRefused shows.
		TXRmtJobMgr.shutdown(true);
		TrustManager.setManager(trust);
		// Cleared together with the home property so later tests in this JVM do not reach this
		// test's temporary store.
		RepositoryBase._repository = null;
		System.clearProperty("watt.server.homeDir");
	}

	static IData msg(String text) {
		IData d = IDataFactory.create();
		ValuesEmulator.put(d, "msg", text);
		return d;
	}

	@Test
	public void jobsRunChainedAndEnd() throws Exception {
		TXRmtJobMgr mgr = TXRmtJobMgr.init(log);
		assertSame(mgr, TXRmtJobMgr.get());
		assertTrue(mgr.enabled());
		String a = mgr.startJob(new Remote(), null, 5, 0);
		// b is chained to a, so b has to wait for a even when b is executed first.
		String b = mgr.startJob(new Remote(), a, 5, 0);
		assertEquals("NEW", mgr.getJobStatus(b));
		assertEquals(a, mgr.getChainedWait(b));

		// b is submitted before a; retrieveJob with false then gives null because b has not run,
		// and the chain wait is still recorded.
		mgr.executeJob(b, "test", "second", msg("b"));
		assertNull(mgr.retrieveJob(b, false));
		assertEquals(a, mgr.getChainedWait(b));
		mgr.executeJob(a, "test", "first", msg("a"));
		// The calls recorded as [first, second] show that b ran only after a was executed,
		// although b was submitted first.
		assertEquals("b", ValuesEmulator.get(mgr.retrieveJob(b, true), "echo"));
		assertEquals("a", ValuesEmulator.get(mgr.retrieveJob(a, true), "echo"));
		assertEquals("[first, second]", Remote.calls.toString());
		assertNull(mgr.getChainedWait(b));
		assertEquals(TXJob.DONE, mgr.getJobStatusVal(a));
		// Both jobs stay listed after retrieval until endJob removes them; c is not started yet.
		assertEquals(2, Collections.list(mgr.getJobIds()).size());

		// A ServiceException from the remote side does not make retrieveJob throw: it comes back
		// as $error and $errorType entries in the result.
		String c = mgr.startJob(new Remote(), null, 0, 0);
		mgr.executeJob(c, "test", "error", null);
		IData err = mgr.retrieveJob(c, true);
		assertEquals("bad input", ValuesEmulator.get(err, "$error"));
		assertEquals(ServiceException.class.getName(), ValuesEmulator.get(err, "$errorType"));

		mgr.endJob(a);
		assertEquals(TXJob.UNKNOWN_STR, mgr.getJobStatus(a));
		assertNull(mgr.getJobData(a));
		// The writer passed to init receives a line per state change, naming the job by its tid.
		String text = log.toString();
		assertTrue(text, text.contains("started { TXRmtJob  tid=" + a));
		assertTrue(text, text.contains("done { TXRmtJob  tid=" + b) && text.contains("ended { TXRmtJob  tid=" + a));
	}

	@Test
	public void requestsOutOfTurnAreRefused() throws Exception {
		TXRmtJobMgr mgr = TXRmtJobMgr.init(log);
		// A second init while a manager exists throws instead of replacing it.
		try {
			TXRmtJobMgr.init(log);
			fail("second manager");
		} catch (TXJobException expected) {
		}
		String a = mgr.startJob(new Remote(), null, 5, 0);
		// Retrieving before executeJob is refused rather than waited on.
		try {
			mgr.retrieveJob(a, true);
			fail("retrieved a job never submitted");
		} catch (TXJobException expected) {
		}
		// A TXJobException from the remote side surfaces on retrieval marked heuristic, and the
		// job cannot be submitted a second time.
		mgr.executeJob(a, "test", "broken", null);
		try {
			mgr.retrieveJob(a, true);
			fail("refused job retrieved");
		} catch (TXJobException e) {
			assertTrue(e.isHeuristic());
		}
		try {
			mgr.executeJob(a, "test", "echo", null);
			fail("submitted twice");
		} catch (TXJobException expected) {
		}
		// An unknown tid is an IllegalArgumentException for restartJob but a TXJobException as
		// startJob's chain argument.
		try {
			mgr.restartJob("nosuchtid");
			fail("restarted an unknown job");
		} catch (IllegalArgumentException expected) {
		}
		try {
			mgr.startJob(new Remote(), "nosuchtid", 5, 0);
			fail("chained to an unknown job");
		} catch (TXJobException expected) {
		}

		// access and release bracket use of the manager. shutdown(false) fails in between and
		// succeeds after release; after that get() returns null and the old instance refuses new
		// jobs.
		mgr.access();
		try {
			TXRmtJobMgr.shutdown(false);
			fail("shut down while in use");
		} catch (TXJobException expected) {
		}
		mgr.release();
		TXRmtJobMgr.shutdown(false);
		assertNull(TXRmtJobMgr.get());
		assertFalse(mgr.enabled());
		try {
			mgr.startJob(new Remote(), null, 5, 0);
			fail("started on a stopped manager");
		} catch (TXJobException expected) {
		}
	}

	@Test
	public void unreachableJobsAreRetriedAfterRestart() throws Exception {
		TXRmtJobMgr mgr = TXRmtJobMgr.init(log);
		// down can never succeed; flaky fails only while Remote.up is false.
		String down = mgr.startJob(new Remote(), null, 5, 1);
		String flaky = mgr.startJob(new Remote(), null, 5, 0);
		Remote.up = false;
		mgr.executeJob(down, "test", "down", null);
		mgr.executeJob(flaky, "test", "flaky", msg("late"));
		// Polls up to 100 times, 50 ms apart (about five seconds), until both first attempts have
		// reached Remote.
		for (int i = 0; i < 100 && Remote.calls.size() < 2; i++)
			Thread.sleep(50);
		assertEquals("PENDING", mgr.getJobStatus(flaky));
		// Shut down with both jobs unfinished; the next manager finds them in the repository
		// store.
		TXRmtJobMgr.shutdown(true);

		// a new manager loads both jobs from the store and tries them again
		Remote.up = true;
		mgr = TXRmtJobMgr.init(log);
		// flaky now reaches a working Remote and its echo comes back. down still fails, throws
		// with exceedsRetries once its retries are used, and is marked FAILED.
		assertEquals("late", ValuesEmulator.get(mgr.retrieveJob(flaky, true), "echo"));
		try {
			mgr.retrieveJob(down, true);
			fail("unreachable job retrieved");
		} catch (TXJobException e) {
			assertTrue(e.exceedsRetries());
		}
		assertEquals("FAILED", mgr.getJobStatus(down));
		// Each retry is logged with the failure text and the job's tid.
		assertTrue(log.toString(), log.toString().matches("(?s).*retry \\(.*Server Unreachable.*tid=" + down + ".*"));

		// restartJob puts a FAILED job back to PENDING.
		mgr.restartJob(down);
		assertEquals("PENDING", mgr.getJobStatus(down));
	}
}
