/*
 * Menu test that reads a minimum, a maximum and a thread count, builds a ThreadPool from the first
 * two, allocates that many PooledThreads each running a fresh ptt target, prints the pool twice
 * three seconds apart, then releases everything.
 */
package com.wm.util.pool;

class ObjectPoolTest extends TestMenuEntry {
    static String name = "Object Pools";
    static String[] inputs = new String[] {
	"pool min",
	"pool max",
	"num threads",
    };

    public ObjectPoolTest() {
	super(name, inputs);
    }

    public void main(String[] args) {
	System.err.println("running object pool test");
	try {
	    // Arguments arrive in the order of inputs; a blank or non-numeric answer throws
	    // NumberFormatException, which the catch below reports.
	    int tMIN = Integer.parseInt(args[0]);
	    int tMAX = Integer.parseInt(args[1]);
	    int tCNT = Integer.parseInt(args[2]);
	    ThreadPool tp = new ThreadPool(tMIN, tMAX);
	    System.err.println("+++++++++");
	    for (int i = 0; i < tCNT; i++) {
		PooledThread pt = (PooledThread)tp.allocate();
		pt.runTarget(new ptt());
	    }
	    System.err.println(">>>>>>>>>");
	    System.err.println("all threads run I: "+tp);
	    System.err.println("---------");
	    // Each wait of 3000 ms is longer than the longest ptt sleep of 2499 ms.
	    Thread.sleep(3000);		// wait a while
	    System.err.println("all threads run II: "+tp);
	    System.err.println("---------");
	    Thread.sleep(3000);		// wait a while
	    System.err.println("cleaning up the object pool");
	    tp.releaseAll();
	    System.err.println("---------");
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

}
