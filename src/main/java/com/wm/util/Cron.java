package com.wm.util;

import com.wm.util.pool.PooledThread;
import com.wm.util.pool.ThreadPool;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Cron utility class. Implements a scheduling daemon. Note that
 * there is a (single) single thread that waits on all tasks. Tasks that
 * complete too quickly (less than 10 msec per run) may cause the scheduling to 
 * slightly vary from run to run. <p>
 * 
 * This class supports the scheduling of complex (cron-esque) jobs as well as
 * simple jobs that are either run at a single time, or repeated at a fixed
 * interval. To enable the complex scheduling, invoke <tt>enableComplexQ()</tt>
 * once on an instance of this class.
 */
public class Cron implements Runnable {

	public static final int DEFAULT_MIN_THREADS = 2;
	public static final int DEFAULT_MAX_THREADS = 5;

	/**
	 * Kept sorted by nextRun, earliest first, under its own lock; the daemon thread only ever
	 * waits on the head. extTasks holds the CronJobExt jobs unordered, and scanComplexQ goes
	 * through all of them.
	 */
	protected Vector tasks;
	protected Vector extTasks;
	protected Thread current;
	protected ThreadPool pool;

	protected boolean useComplexQ;
	protected boolean running;
	protected CronJob outOfPlaceJob;
    protected long scanComplexQInterval = 60000; // scan for complex jobs every minute

	public Cron() {
		this(DEFAULT_MIN_THREADS, DEFAULT_MAX_THREADS);
	}

	public Cron(int minThread, int maxThread) {
		this(minThread, maxThread, "Cron Daemon");
	}

	public Cron(int minThread, int maxThread, String name) {
		running = true;
		useComplexQ = false;

		tasks = new Vector(1);
		extTasks = new Vector(1);
		pool = new ThreadPool(minThread, maxThread, name + " Pool");
		current = new Thread(this, name);
		outOfPlaceJob = null;
		current.start();
	}

	// exclusive access: synchronized (tasks)
	protected void addToSimpleTaskList(CronJob job) {
		synchronized (tasks) {
			int i = 0;
	
			while (i < tasks.size()) {
				CronJob cmp = (CronJob) tasks.elementAt(i);
				// A job goes ahead of an existing one only if it is due more than 10 ms earlier,
				// so jobs within 10 ms of each other keep insertion order. Example:
				// cmp.nextRun=1000 and job.nextRun=995 gives 995 < 990, false, so the job goes
				// after cmp.
				if (job.nextRun < cmp.nextRun - 10) {
					tasks.insertElementAt(job, i);
					// A new head may be due before the time the daemon is sleeping toward, so wake
					// it to re-read the head. From the daemon thread itself this does nothing.
					if (i == 0)
						interruptAndReschedule(null);
					return;
				}
				i++;
			}
			tasks.addElement(job);
			// Appending is the only path taken when the list was empty, so this wakes a nextJob()
			// blocked in wait().
			tasks.notify();
		}
	}
	
	/**
	 * Cancel all scheduled tasks.
	 */
	public void cancelAll() {
		synchronized (tasks) {
			// iterate over a copy, since cancelTask removes from the list
			Enumeration e = ((Vector) tasks.clone()).elements();
			while (e.hasMoreElements())
				cancelTask((CronJob) e.nextElement());
		}

		synchronized (extTasks) {
			Enumeration e = ((Vector) extTasks.clone()).elements();
			while (e.hasMoreElements())
				cancelTask((CronJob) e.nextElement());
		}
	}

	/**
	 * Cancel the specified task. This is basically synonymous with removing the
	 * job from the queue (btw, you can't just remove the job from the queue
	 * directly since you have no idea when the cron thread will pick up this
	 * job for running - in fact, the request could be right in the middle of
	 * running the same job being cancelled, so setting a flag may be
	 * your best bet).
	 * @param job the task to cancel. Must not be null. Must be a valid value
	 * in getTaskList().
	 * XXX: should raise an exception if someone tries to cancel a nonexistent
	 * job that was never added?  Not sure since is may be acceptable to
	 * just return quietly.
	 */
	public void cancelTask(CronJob job) {
		if (job instanceof CronJobExt) {
			synchronized (extTasks) {
				job.cancel();
				extTasks.removeElement(job);
			}
		} else {
			synchronized (tasks) {
				job.cancel();

				CronJob firstJob = null;
				// Record the head before removing, because only removing the head needs the
				// sleeping daemon woken.
				if (tasks.size() > 0)
					firstJob = (CronJob) tasks.elementAt(0);

				tasks.removeElement(job);
				if (job == firstJob)
					interruptAndReschedule(null);
			}
		}
	}

	// useful for testing; you can override if you want
	public void dispatch(CronJob job) {
		((PooledThread) pool.allocate()).runTarget(job.getTarget());
	}

	/**
	 * After calling this, all scheduled jobs are serviced for running.
	 */
	public void enableComplexQ(Cron cron) {
		useComplexQ = true;

		// start on the next second
		long start = System.currentTimeMillis();
		// Rounds down to the current whole second and adds 50 ms. Example: 1234567 becomes
		// 1234000, then 1234050. This is a repeating job, so scheduleTask accepts a start already
		// in the past.
		start -= (start % 1000);
		start += 50;

		// we'll schedule the "task" of running the complex Qs on some
		// other Cron daemon. Can just be this one, but for clarity sake
		// we'll specify a separate one.
		//
		cron.scheduleTask(new CronJob("Complex Job Manager", new Runnable() {
			public void run() {
				scanComplexQ();
			}
		}, start, scanComplexQInterval));
	}

	/**
	 * @return an array of scheduled complex tasks (for monitoring purposes),
	 * or null if complex scheduling is not enabled with enableComplexQ().
	 */
	public CronJobExt[] getExtTaskList() {
		if (!useComplexQ)
			return null;

		synchronized (extTasks) {
			CronJobExt jobs[] = new CronJobExt[extTasks.size()];
			extTasks.copyInto(jobs);
			return jobs;
		}
	}

	/**
	 * @return an array of scheduled regular tasks (for monitoring purposes).
	 */
	public CronJob[] getTaskList() {
		synchronized (tasks) {
			CronJob jobs[] = new CronJob[tasks.size()];
			tasks.copyInto(jobs);
			return jobs;
		}
	}

	// ask the daemon to exit
	public void interrupt() {
		running = false;
		if (current != null)
			current.interrupt();
	}

	// XXX: Fix this dude: this is complex stuff we don't want in there;
	// you should enable retrigs through proper scheduling
	public void interruptAndReschedule(CronJob job) {
		// The daemon reschedules the job itself after dispatch, and interrupting its own thread
		// would only break its next sleep.
		if (Thread.currentThread() == current) {
			return;
		}

		if (job != null) {
			long next = job.getNextRun();
			long now = System.currentTimeMillis();
			int rt = job.getRepeatType();

			// A one-time job whose time has passed is not queued again.
			if (next < now && rt == CronJob.ONE_TIME_ONLY)
				return;
		}

		if (job != null) {
			synchronized (tasks) {
				// Only requeue a job still in the list, so a cancelled job stays out. Removing and
				// re-adding re-sorts it by its new nextRun.
				if (tasks.removeElement(job))
					addToSimpleTaskList(job);
			}
		}

		if (current != null)
			current.interrupt();
	}

	public static void main(String args[]) throws Exception {
		Cron c = new Cron();
		CronTest ct1 = new CronTest(140);
		CronTest ct2 = new CronTest(200);
		CronTest ct3 = new CronTest(180);
		CronTest ct4 = new CronTest(165);
		CronJob cj1 = new CronJob("ct1", ct1, System.currentTimeMillis() + 100, 140);
		CronJob cj2 = new CronJob("ct2", ct2, System.currentTimeMillis() + 100, 200);
		CronJob cj3 = new CronJob("ct3", ct3, System.currentTimeMillis() + 200, 180);
		CronJob cj4 = new CronJob("ct4", ct4, System.currentTimeMillis() + 200, 165);

		c.scheduleTask(cj1);
		c.scheduleTask(cj2);
		c.scheduleTask(cj3);
		c.scheduleTask(cj4);

		Thread.currentThread().sleep(20000);
		System.out.println("CANCELLING TASKS");
		c.cancelTask(cj1);
		c.cancelTask(cj2);
		c.cancelTask(cj3);
		c.cancelTask(cj4);
		System.out.println("cancelled all tasks");
		c.interrupt();
	}

	// exclusive access: synchronized (tasks)
	public CronJob nextJob() {
		synchronized (tasks) {
			while (tasks.size() == 0) {
				try {
					tasks.wait();
				} catch (InterruptedException ie) {
					// Clear any pending interrupt so that the next wait() blocks instead of
					// throwing straight away.
					Thread.interrupted();
					// interrupt() asked the daemon to exit.
					if (!running)
						return null;
					// If we woke up but there is something in tasks,
					// we got interrupted by a thread that added a new
					// task.
					if (!tasks.isEmpty()) {
						return (CronJob) tasks.firstElement();
					}
				}
			}
	
			// The head is returned without being removed. run() removes it only after sleeping and
			// dispatching.
			return (CronJob) tasks.firstElement();
		}
	}

	/**
	 * Runs the daemon.
	 */
	public void run() {
		long sleepTime;
		CronJob job = null;

		while (true) {
			try {
				job = null;
				job = nextJob();
				if (job == null)
					break;

				// An interrupt during this sleep leaves the job in the list, so the loop fetches
				// whatever is now the head.
				sleepTime = job.nextRun - System.currentTimeMillis();
				if (sleepTime > 0)
					Thread.sleep(sleepTime);

				if (job.isRunnable())
					dispatch(job);

				// Removing and rescheduling under one lock means other holders of the tasks lock
				// never see the job half-moved.
				synchronized (tasks) {
					tasks.removeElement(job);
					// job must be rescheduled while holding the
					// tasks lock
					job.reschedule(this);
				}
			} catch (InterruptedException ie) {
				// Interrupts while running is true are reschedule signals. Only interrupt() ends
				// the loop.
				if (!running)
					break;
			}
		}
	}

    /**
     * Run once every n-millisecs in order to scan complex Q for any jobs that are ready to be run.
     */
    public void scanComplexQ() {
        if (!useComplexQ)
            return;

        long now = System.currentTimeMillis();
        // The scan enumerates a snapshot, and expired jobs are removed from the live vector.
        Vector tlist = (Vector) extTasks.clone();
        Enumeration e = tlist.elements();
        while (e.hasMoreElements()) {
            CronJobExt job = (CronJobExt) e.nextElement();
            // isRunnable is tested first because shouldRun records lastRun when it matches.
            if (job.isRunnable() && job.shouldRun(now))
                dispatch(job);
            if (job.isExpired())
                extTasks.removeElement(job);
        }
    }

	//synch access: synchronized(extJobs)
	protected void scheduleComplexTask(CronJobExt job) {
		// Complex jobs are dropped without notice until enableComplexQ has been called.
		if (!useComplexQ)
			return;

		// refuse to add expired entries
		if (job.isExpired())
			return;

		synchronized (extTasks) {

			// CHECKME SHOULD MAKE SURE THIS FREAKING JOB IS NOT THERE ALREADY!!!

			extTasks.addElement(job);
		}
	}

	public void scheduleTask(CronJob job) {
		// A cancelled job is never queued again. This ends both CronJob.reschedule paths.
		if (job.isCancelled())
			return;

		// schedule complex tasks in a separate bucket
		if (job instanceof CronJobExt) {
			scheduleComplexTask((CronJobExt) job);
			return;
		}

		long next = job.getNextRun();
		long now = System.currentTimeMillis();
		int rt = job.getRepeatType();

		if (next < now && rt == CronJob.ONE_TIME_ONLY)
			return;

		addToSimpleTaskList(job);
	}

	public void updateTask(CronJob job) {
	}
}
