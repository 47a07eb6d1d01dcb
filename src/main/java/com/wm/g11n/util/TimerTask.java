package com.wm.g11n.util;

/**
 * A task that a Timer of this package runs once or repeatedly. TimerThread reads and updates the
 * package fields while holding lock.
 */
public abstract class TimerTask implements Runnable {
	/**
	 * Guards state and the two scheduling fields.
	 */
	final Object lock = new Object();

	/**
	 * 0 not yet scheduled, 1 scheduled, 2 executed (a task that runs once), 3 cancelled.
	 */
	int state = 0;

	/**
	 * Time in milliseconds at which the task runs next.
	 */
	long nextExecutionTime;

	/**
	 * 0 runs the task once. A negative period counts from the time of the last run, a positive one
	 * from the planned time (see TimerThread).
	 */
	long period = 0;

	protected TimerTask() {
	}

	/**
	 * The work of the task.
	 */
	public abstract void run();

	/**
	 * Stops the task from running again; the queue drops it when it comes up. Returns true when
	 * this stopped a scheduled run.
	 */
	public boolean cancel() {
		synchronized (lock) {
			boolean pending = (state == 1);
			state = 3;
			return pending;
		}
	}
}
