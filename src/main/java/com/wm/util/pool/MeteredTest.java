/*
 * Menu test that starts 'iterations' MeteredThreadTest threads through a group that lets at most
 * 'max concurrent' run at once, then blocks in completeAll until every one has ended.
 */
package com.wm.util.pool;

class MeteredTest extends TestMenuEntry {
	static String name = "Metered Threads";
	static String[] inputs = {"max concurrent", "iterations"};

	public MeteredTest() {
		super(name, inputs);
	}

	public void main(String[] args) {
		int max = Integer.parseInt(args[0]);
		int count = Integer.parseInt(args[1]);
		MeteredThreadGroup mtg = new MeteredThreadGroup(max);
		for (int i = 0; i < count; i++) {
			new MeteredThreadTest(mtg).start();
		}
		System.err.println(""+count+" spawned. Waiting for all to complete.");
		mtg.completeAll();
		System.err.println("All "+count+" completed!");
	}
}
