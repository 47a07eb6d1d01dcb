package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * A class that can be used to get the current stack trace.  This
 * class can tell you that you were called by one object from another,
 * but CANNOT help you find objects that reference you!
 */
public class StackTrace {

  // exception that will fill in the stack trace; synchronized
  // by object
  static Exception exc = new Exception();

  // output stream used to print the stack trace, synced by out
  static ByteArrayOutputStream bary = new ByteArrayOutputStream();

  // printstream used to write the stack trace.
  static PrintStream out = new PrintStream(bary);

  /**
   * get a list of objects that represent the current stack trace
   */
  protected static Enumeration getStackTrace() {
    StackTraceEnumeration enumeration;
    // exc is shared, and fillInStackTrace overwrites its trace, so filling and printing must
    // happen under one lock. The locks are always taken as exc, then out.
    synchronized (exc) {
      exc.fillInStackTrace();
      String trace = getStackTrace(exc);
      enumeration = new StackTraceEnumeration(trace);
    }
    return enumeration;
  }

  /**
   * return the current stack trace for the given exception
   */
  public static String getStackTrace(Exception e) {
    String s = null;

    // bary and out are shared; reset, print and read stay under one lock so two threads' output
    // can't mix.
    synchronized (out) {
      bary.reset();
      e.printStackTrace(out);
      s = bary.toString();
    }

    return s;
  }

  /**
   * main driver for testing.
   */
  public static void main(String args[]) {
    printStackTrace();
    printStackTrace(2);
  }

  /**
   * print out the current stack trace
   */
  public static void printStackTrace() {
    // The default shows three entries.
    printStackTrace0(3);
  }

  /**
   * print out the current stack trace, showing no more than n elements
   */
  public static void printStackTrace(int n) {
    printStackTrace0(n);
  }

  /**
   * print out the current stack trace, up to n levels.
   */
  protected static void printStackTrace0(int n) {

    if (n < 1)
      return;

    int sofar = 0;
    Enumeration e = getStackTrace();


    // skip the first three calls
    for (int i = 0; i < 3; i++) {
      // This skip is separate from n, so printStackTrace(2) consumes five entries in all.
      e.nextElement();
    }

    System.err.println("stack trace:");
    for (; e.hasMoreElements() && sofar < n; sofar++) {
      System.err.println("  at " + e.nextElement());
    }
  }
}
