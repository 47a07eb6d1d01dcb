package com.wm.g11n.util;

import java.util.Vector;

/**
 * The tasks of one Timer, ordered by their next execution time with the earliest first. Callers
 * hold the queue's monitor for every call.
 */
class TaskQueue {
	private Vector tasks = new Vector();

	/**
	 * Inserts the task behind every task that runs at the same time or earlier.
	 */
	void add(TimerTask task) {
		int i = tasks.size();
		while (i > 0 && ((TimerTask) tasks.elementAt(i - 1)).nextExecutionTime > task.nextExecutionTime)
			i--;
		tasks.insertElementAt(task, i);
	}

	boolean isEmpty() {
		return tasks.isEmpty();
	}

	TimerTask getMin() {
		return (TimerTask) tasks.firstElement();
	}

	void removeMin() {
		tasks.removeElementAt(0);
	}

	/**
	 * Gives the first task a new execution time and puts it back in order.
	 */
	void rescheduleMin(long newTime) {
		TimerTask task = getMin();
		removeMin();
		task.nextExecutionTime = newTime;
		add(task);
	}

	void clear() {
		tasks.removeAllElements();
	}
}
