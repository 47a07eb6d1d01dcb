/*
 * Command-line exercise of the single-threaded FSValuesHash. The store is named by the second
 * argument and defaults to "test". The first argument picks a scenario: -s writes two empty
 * entries, -t mixes puts and removes, and -z or -zr runs a timed loop of 10000 puts; -r does
 * nothing and anything else prints usage. Finally the store's string form is printed.
 */
package com.wm.util.queue;

import com.wm.util.Values;

import java.io.IOException;

//--------------------------------------------------------------------------------
public class ValuesHashTest
{
  public static void main(String[] args) 
    throws Exception
  {
    String          q = "test";
    String          usage = "test: [ -t | -z]";
    FSValuesHash test;

    if(args.length == 2) {
      // The store name is taken only when there are exactly two arguments.
      q = args[1];
    }
    // this test uses the single threaded version
    test = FSValuesHash.create(null, q);
    if(args.length >= 1) {
      if(args[0].equals("-r")) {
      }
      else if(args[0].equals("-s")) {
        test.put("xxx", new Values());
        test.put("yyy", new Values());
        test.close();
      }
      else if(args[0].equals("-t")) {
        Object[][] v1 = {{"small", new byte[100]}};
        Object[][] v2 = {{"medium", new byte[200]}};
        Object[][] v3 = {{"large", new byte[400]}};
        Values small = new Values(v1);
        Values medium = new Values(v2);
        Values large = new Values(v3);
        test.put("SML100", small);
        test.put("BIG400", large);
        test.put("MED200", medium);
        test.remove("BIG400");
        test.remove("SML100");
        test.put("BIG400", large);
        test.close();
        // The store is reopened so that the final printout reflects the freshly opened store.
        test = FSValuesHash.create(null, q);
      }
      else if(args[0].equals("-z")) {
        ztest(test, false);
      }
      else if(args[0].equals("-zr")) {
        ztest(test, true);
      }
      else {
        System.err.println(usage);
      }
    }
    System.out.println(test.toString());
  }
  
  private static void ztest(FSValuesHash vh, boolean replace) throws IOException {
    int nops = 10000;
    // Keeps the low 16 bits of the clock, a value from 0 to 65535; for example 0x1234 gives
    // "4660". Runs without replace therefore write keys that differ from earlier runs.
    String uniq = Long.toString(System.currentTimeMillis() & 0xffff);
    
    System.out.println("---( starting size: " + vh.size() +
      " replace: " + replace + " )---");
    long start = System.currentTimeMillis();
    int i;
    for(i=0; i < nops; i++) {
      Values v = new Values();
      v.put("num", uniq + "-" + Long.toString(i));
      try {
        if(replace) {
          // Replace mode reuses the keys "0" to "9999", so a repeated run overwrites the same
          // entries.
          vh.put(Long.toString(i), v);
        } else {
          vh.put(uniq + "-" + Long.toString(i), v);
        }
      }
      catch(Exception e) {
        System.out.println(i + ") " + v);
        e.printStackTrace();
        // The loop stops at the first failure, so i counts only the puts that completed.
        break;
      }
    }
    long time = System.currentTimeMillis() - start;
    // The rate is i*1000 divided by the elapsed milliseconds, and the divisor is at least 1 to
    // avoid division by zero. For example, 10000 puts in 500 ms gives 20000 ops/sec.
    System.out.println("ops: " + nops + " time: " + time + " = " + ((i*1000)/Math.max(time, 1)) + " ops/sec");
  }
}
