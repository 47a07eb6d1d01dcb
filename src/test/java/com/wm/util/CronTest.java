/*
 * Exercises the Cron scheduler held in the cron field, which JUnit creates anew for each test and
 * which stop() shuts down afterwards. Jobs wrap Counter runnables whose latches let a test wait
 * until a target has run a given number of times, rather than relying on sleeps alone. The tests
 * cover one-shot and repeating jobs, cancellation, jobs matched by calendar masks through the
 * complex queue, copying a job's values, exceptions from a target and ending the idle thread.
 */
package com.wm.util;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class CronTest {
	Cron cron = new Cron(2, 4, "test cron");

	@After
	public void stop() {
		// Jobs are cancelled before the thread is interrupted; interruptEndsAnIdleDaemon shows
		// that interrupt alone ends an idle thread.
		cron.cancelAll();
		cron.interrupt();
	}

	/**
	 * runs is atomic because the target runs on the scheduler's thread while the test thread reads
	 * it; the latch starts at n and opens on the n-th run.
	 */
	static class Counter implements Runnable {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch latch;

		Counter(int n) {
			latch = new CountDownLatch(n);
		}

		public void run() {
			runs.incrementAndGet();
			latch.countDown();
		}
	}

	@Test
	public void oneShotRepeatingAndNonOverlappingJobs() throws Exception {
		Counter once = new Counter(1);
		Counter every = new Counter(3);
		Counter fromEnd = new Counter(3);
		// Every start time below is this single reading plus an offset, so 20 and 50 are delays in
		// milliseconds from now.
		long now = System.currentTimeMillis();
		cron.scheduleTask(new CronJob("once", once, now + 50));
		// First run 20 ms from now, then every 40 ms, so three quick runs land about 20, 60 and
		// 100 ms from now.
		CronJob repeating = new CronJob("every", every, now + 20, 40);
		cron.scheduleTask(repeating);
		// The trailing true sets the repeat type to REPEAT_FROM_END, as jobValuesCopyToAnotherJob
		// confirms.
		cron.scheduleTask(new CronJob("fromEnd", fromEnd, now + 20, 40, cron, true));
		// a one-shot job already due in the past is refused
		cron.scheduleTask(new CronJob("late", new Counter(1), now - 1000));

		assertTrue(once.latch.await(5, TimeUnit.SECONDS));
		assertTrue(every.latch.await(5, TimeUnit.SECONDS));
		assertTrue(fromEnd.latch.await(5, TimeUnit.SECONDS));
		// Four jobs were scheduled, but only two are still listed once all three latches have
		// opened, so not every job stays listed after it runs or is refused.
		assertEquals(2, cron.getTaskList().length);

		cron.cancelTask(repeating);
		// The short sleep lets a run already under way finish before the count is read; the longer
		// one spans several 40 ms intervals, so an unchanged count shows the cancelled job has
		// stopped.
		Thread.sleep(60);
		int n = every.runs.get();
		Thread.sleep(200);
		assertEquals(n, every.runs.get());
		assertEquals(1, once.runs.get());
	}

	@Test
	public void maskJobsRunOnMatchingTimeOnly() throws Exception {
		Calendar c = Calendar.getInstance();
		int thisMonth = c.get(Calendar.MONTH);
		// Wraps December to January, so otherMonth never equals thisMonth; 1 << month gives a
		// one-bit mask on Calendar's zero-based months.
		int otherMonth = (thisMonth + 1) % 12;
		Counter match = new Counter(1);
		Counter other = new Counter(1);
		// Scans below are started explicitly with scanComplexQ, so the test does not depend on
		// when a scan would otherwise run.
		cron.enableComplexQ(cron);
		cron.scheduleTask(new CronJobExt("match", match, 0, 0, 0, 0, 0, 0, 1 << thisMonth));
		cron.scheduleTask(new CronJobExt("other", other, 0, 0, 0, 0, 0, 0, 1 << otherMonth));
		// an expired job is not taken
		cron.scheduleTask(new CronJobExt("expired", other, 0, 1000, 0, 0, 0, 0, 0));
		assertEquals(2, cron.getExtTaskList().length);

		cron.scanComplexQ();
		assertTrue(match.latch.await(5, TimeUnit.SECONDS));
		// Leaves time for an unwanted second run of the match job before the count is taken.
		Thread.sleep(100);
		int n = match.runs.get();
		// not again within the same minute
		cron.scanComplexQ();
		Thread.sleep(100);
		assertEquals(n, match.runs.get());
		// The other job's month bit never matches the current month, so it must not have run after
		// either scan.
		assertEquals(0, other.runs.get());
	}

	@Test
	public void jobAddedDuringAComplexScanIsKept() throws Exception {
		cron.useComplexQ = true;
		final CronJobExt added = new CronJobExt("added", new Counter(1), 0, 0, 0, 0, 0, 0, 0);
		cron.scheduleTask(new CronJobExt("adder", new Counter(1), 0, 0, 0, 0, 0, 0, 0) {
			public boolean isExpired() {
				// stands for another thread scheduling while the scan runs
				if (CronTest.this.cron.getExtTaskList().length == 1)
					CronTest.this.cron.scheduleTask(added);
				// Returning false keeps the adder listed. The length check makes the add happen
				// only once, while the adder is the only job listed, so the expected count of two
				// is the adder plus the job it added during the scan.
				return false;
			}
		});
		cron.scanComplexQ();
		assertEquals(2, cron.getExtTaskList().length);
	}

	@Test
	public void jobValuesCopyToAnotherJob() {
		Counter target = new Counter(1);
		// Next run 5000, interval 40, owned by cron and repeating from the end; these are the
		// values the copy must end up with.
		CronJob job = new CronJob("copied", target, 5000, 40, cron, true);
		job.setId("J1");
		// The copy starts with another name, no target and next run 1, so each checked field must
		// come from the copied values.
		CronJob copy = new CronJob("blank", null, 1);
		String[] keys = job.getValueKeys();
		// Copying is just reading every key that getValueKeys reports from the source and setting
		// it on the copy.
		for (int i = 0; i < keys.length; i++)
			copy.setValue(keys[i], job.getValue(keys[i]));
		assertEquals(5000, copy.getNextRun());
		assertEquals(40, copy.getInterval());
		assertEquals(CronJob.REPEAT_FROM_END, copy.getRepeatType());
		assertSame(target, copy.target);
		// After the copy, the two jobs are equal and have matching hash codes, while a job is
		// never equal to null or to a String.
		assertEquals(job, copy);
		assertEquals(job.hashCode(), copy.hashCode());
		assertFalse(job.equals(null));
		assertFalse(job.equals("copied"));
	}

	/**
	 * With no Cron passed to the job, the exception thrown by its target escapes run() to the
	 * caller.
	 */
	@Test(expected = IllegalStateException.class)
	public void failingTargetOfAJobWithoutCronReachesTheCaller() {
		new CronJob("fails", new Runnable() {
			public void run() {
				throw new IllegalStateException();
			}
		}, 1).run();
	}

	@Test
	public void interruptEndsAnIdleDaemon() throws Exception {
		// Gives the scheduler thread time to start and go idle before it is interrupted.
		Thread.sleep(50);
		cron.interrupt();
		// current is the scheduler's thread; join waits up to two seconds for it to end.
		cron.current.join(2000);
		assertFalse(cron.current.isAlive());
	}
}
