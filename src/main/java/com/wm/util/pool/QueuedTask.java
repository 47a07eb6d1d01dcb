/*
 * Runnable that sleeps between 500 and 1499 ms, drawn from one shared Random, then reports its
 * number.
 */
package com.wm.util.pool;

import java.util.Random;

class QueuedTask implements Runnable {
    static Random rand = new Random();
    int num;

    public QueuedTask(int num) {
	this.num = num;
    }

    public void run() {
	try {
	    Thread.currentThread().sleep(500+(long)(rand.nextDouble()*1000));
	} catch (Exception e) {
	    e.printStackTrace();
	}
	System.err.println("task #"+num+" completed");
    }
}
