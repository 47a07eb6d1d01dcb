/*
 * Runs meteredRun inside a group slot taken by begin and freed by end, even on failure.
 */
package com.wm.util.pool;

public class MeteredThread extends Thread {
	MeteredThreadGroup mtg;

	public MeteredThread(MeteredThreadGroup mtg) {
		this.mtg = mtg;
	}

	public void meteredRun() {}

	public void run() {
		mtg.begin();
		try {
			meteredRun();
		}
		finally {
			mtg.end();
		}
	}
}
