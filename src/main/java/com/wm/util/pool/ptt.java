/*
 * Runnable that sleeps 500 to 2499 ms, printing before and after; each id comes from a shared
 * counter starting at 0.
 */
package com.wm.util.pool;

import java.util.Random;

class ptt implements Runnable {
    static int next = 0;
    static Random random = new Random();

    // random time to sleep while running
    long sleep = (long)(random.nextFloat()*2000)+500;
    int id = nextInt();

    synchronized int nextInt() {
	return next++;
    }

    public void run() {
	System.err.println("running: "+toString());
	// Interrupting before sleep makes sleep throw at once, so id 2 prints a stack trace; id 4
	// returns with its interrupt flag set.
	if (id == 2) {
	    Thread.currentThread().interrupt();
	}
	try {
	    Thread.currentThread().sleep(sleep);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
	if (id == 4) {
	    Thread.currentThread().interrupt();
	}
	System.err.println("done:    "+toString());
    }

    public String toString() {
	return "id="+id+" thr="+Thread.currentThread();
    }
}
