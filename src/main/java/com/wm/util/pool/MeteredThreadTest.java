/*
 * Test thread that takes a sequential id, starting at 0, under idSync, then sleeps a random 2000
 * to just under 6000 ms, logging its start and end.
 */
package com.wm.util.pool;

import java.util.Random;

class MeteredThreadTest extends MeteredThread {
	static Random r = new Random();
	static Object idSync = new Object();
	static int nextID;
	int id;

	public MeteredThreadTest(MeteredThreadGroup mtg) {
		super(mtg);
	}

	public void meteredRun() {
		id = nextId();
		System.err.println("starting: " + id);
		try {
			Thread.sleep((long)(r.nextFloat()*4000) + 2000);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.err.println("ending:   " + id);
	}

	int nextId() {
		int i;
		synchronized (idSync) {
			i = nextID++;
		}
		return i;
	}
}
