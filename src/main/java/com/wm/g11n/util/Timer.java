package com.wm.g11n.util;

/**
 * Runs TimerTasks on one background TimerThread, in the order of their execution times.
 */
public class Timer {
	private TaskQueue queue = new TaskQueue();

	private TimerThread thread = new TimerThread(queue);

	/**
	 * Starts the timer thread; a daemon thread does not keep the JVM alive.
	 */
	public Timer(boolean isDaemon) {
		thread.setDaemon(isDaemon);
		thread.start();
	}

	/**
	 * Runs the task first after delay milliseconds, then again each time period milliseconds have
	 * passed since its last run.
	 */
	public void schedule(TimerTask task, long delay, long period) {
		if (delay < 0 || period <= 0)
			throw new IllegalArgumentException();
		synchronized (queue) {
			// The thread ends only when a task threw; later tasks would never run.
			if (!thread.newTasksMayBeScheduled)
				throw new IllegalStateException("Timer already cancelled.");
			synchronized (task.lock) {
				if (task.state != 0)
					throw new IllegalStateException("Task already scheduled or cancelled.");
				task.nextExecutionTime = System.currentTimeMillis() + delay;
				task.period = -period;
				task.state = 1;
			}
			queue.add(task);
			// Wakes the thread when this task is now the first to run.
			if (queue.getMin() == task)
				queue.notify();
		}
	}
}
