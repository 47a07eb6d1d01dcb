/*
 * Text menu that lists its TestMenuEntry items by index, reads a choice from standard input and
 * runs that entry's test.
 */
package com.wm.util.pool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

public class TestMenu {
    String title;
    Vector list = new Vector(10);

    public TestMenu(String title) {
	this.title = title;
    }

    public void addItem(TestMenuEntry tme) {
	list.addElement(tme);
    }

    /**
     * Returns null at end of input, and the word "error" on a read failure, which then fails
     * parsing and counts as an illegal choice.
     */
    public static String readLine() {
	try {
	    return new BufferedReader(new InputStreamReader(System.in)).readLine();
	} catch (Exception e) {
	    return "error";
	}
    }

    public void runTest() {
	System.out.println("** "+title+" ** choose a test");
	System.out.println();
	for (int i = 0; i < list.size(); i++) {
	    TestMenuEntry e = (TestMenuEntry)list.elementAt(i);
	    System.out.println("  "+i+") "+e.name);
	}
	System.out.println();
	System.out.print(" choose) "); System.out.flush();
	String choice = readLine();
	// A null or empty reply returns without running anything.
	if (choice != null && choice.length() > 0) {
	    try {
		int c = Integer.parseInt(choice);
		if (c < 0 || c >= list.size()) {
		    System.err.println("Illegal choice: "+choice);
		} else {
		    // This inner catch keeps a failure inside a test from being reported as an illegal
		    // choice.
		    try {
			((TestMenuEntry)list.elementAt(c)).test();
		    } catch (Exception e) {
			System.err.println("test aborted due to exception...");
			e.printStackTrace();
		    }
		}
	    } catch (Exception e) {
		System.err.println("Illegal choice: "+choice);
	    }
	}
    }

}
