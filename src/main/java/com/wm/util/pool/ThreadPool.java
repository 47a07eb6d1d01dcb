package com.wm.util.pool;

/**
 * A pool of threads. Allocate a PooledThread and give it a Runnable with runTarget; the
 * thread goes back to the pool when the Runnable ends.
 */
public class ThreadPool extends ObjectPool {

	public ThreadPool(int minPool, int maxPool) {
		this(minPool, maxPool, "Thread Pool");
	}

	public ThreadPool(int minPool, int maxPool, String pname) {
		super(minPool, maxPool, pname);
	}

	public PooledObject createObject() {
		return new PooledThread(this);
	}
}
