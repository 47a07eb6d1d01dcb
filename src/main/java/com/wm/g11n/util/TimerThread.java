package com.wm.g11n.util;

class TimerThread extends Thread {
	/**
	 * Written under the queue lock when the loop ends. Once it is false, an empty queue makes the
	 * thread exit instead of waiting.
	 */
	boolean newTasksMayBeScheduled = true;

	private TaskQueue queue;

	TimerThread(TaskQueue queue) {
		this.queue = queue;
	}

	private void mainLoop() {
		while (true) {
			// An interrupt during either wait is ignored, and the queue is polled again.
			try {
				TimerTask task;
				boolean taskFired;
				synchronized (queue) {
					// Wait for queue to become non-empty
					while (queue.isEmpty() && newTasksMayBeScheduled)
						queue.wait();
					if (queue.isEmpty())
						break; // Queue is empty and will forever remain; die

					// Queue nonempty; look at first evt and do the right thing
					long currentTime, executionTime;
					task = queue.getMin();
					synchronized (task.lock) {
						if (task.state == 3) { // cancelled
							queue.removeMin();
							continue; // No action required, poll queue again
						}
						currentTime = System.currentTimeMillis();
						executionTime = task.nextExecutionTime;
						if (taskFired = (executionTime <= currentTime)) {
							if (task.period == 0) { // Non-repeating, remove
								queue.removeMin();
								task.state = 2; // executed
							} else { // Repeating task, reschedule
								// A negative period counts from now and a positive one from the
								// planned time. With planned time 900 and current time 1000,
								// period -500 gives 1500 and period 500 gives 1400.
								queue
										.rescheduleMin(task.period < 0 ? currentTime
												- task.period
												: executionTime
														+ task.period);
							}
						}
					}
					if (!taskFired) // Task hasn't yet fired; wait
						queue.wait(executionTime - currentTime);
				}
				if (taskFired) // Task fired; run it, holding no locks
					task.run();
			} catch (InterruptedException e) {
			}
		}
	}

	public void run() {
		try {
			mainLoop();
		} finally {
			// The loop has ended; no further tasks may be scheduled
			synchronized (queue) {
				newTasksMayBeScheduled = false;
				queue.clear(); // Eliminate obsolete references
			}
		}
	}
}
