/*
 * Limits how many MeteredThreads run at once: begin waits on this object while current is at
 * maxCurrent, end decrements it and wakes one waiter, and completeAll sleeps on doneWait until
 * current returns to 0.
 */
package com.wm.util.pool;

public class MeteredThreadGroup {
	volatile int current;
	int maxCurrent;
	Object doneWait = new Object();

	public MeteredThreadGroup(int maxCurrent) {
		this.current = 0;
		this.maxCurrent = maxCurrent;
	}

	public synchronized void begin() {
		while (current >= maxCurrent) {
			try {
				this.wait();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		current++;
	}

	public void completeAll() {
		synchronized (doneWait) {
			try {
				while (current > 0) {
					doneWait.wait();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void end() {
		current--;
		notify();
		if (current == 0) {
			synchronized (doneWait) {
				doneWait.notify();
			}
		}
	}
}
