package com.wm.util.pool;

import com.wm.util.LocalizedIllegalArgumentException;
import com.wm.util.pool.resources.PoolExceptionBundle;

/**
 * A thread of a ThreadPool. It waits for a target, runs it, then returns itself to the pool.
 */
public class PooledThread extends PooledObject implements Runnable {
	private static int count = 0;

	private Thread thread;
	private Runnable target;
	private boolean alive = true;

	public PooledThread(ThreadPool parent) {
		super(parent);
		thread = new Thread(this, parent.getPoolName() + " Thread " + nextCount());
		thread.setDaemon(true);
		thread.start();
	}

	private static synchronized int nextCount() {
		return ++count;
	}

	/**
	 * Runs the target on this pooled thread; the thread returns to the pool when it ends.
	 */
	public synchronized void runTarget(Runnable target) {
		if (target == null)
			throw new LocalizedIllegalArgumentException(PoolExceptionBundle.class, PoolExceptionBundle.POOLEDTHREAD, "");
		this.target = target;
		notify();
	}

	public void run() {
		while (true) {
			Runnable r;
			synchronized (this) {
				while (alive && target == null) {
					try {
						wait();
					} catch (InterruptedException e) {}
				}
				if (!alive)
					return;
				r = target;
			}
			try {
				r.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			synchronized (this) {
				target = null;
			}
			// clear an interrupt the target left behind before waiting again
			Thread.interrupted();
			poolReturn();
		}
	}

	public void poolInit() {
	}

	/**
	 * Ends the thread once it has no target.
	 */
	public synchronized void poolFree() {
		alive = false;
		notify();
	}
}
