/*
 * Captures standard output while CastTest.main runs once with an iteration count and once with no
 * arguments. It checks the timing lines and the usage line, restoring System.out in a finally
 * block so a failure cannot leave it redirected.
 */
package com.wm.lang.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CastTimingTest {

  @Test
  public void mainPrintsTimingsOrUsage() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      CastTest.main(new String[] { "1000" });
      CastTest.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String[] lines = buf.toString().split("\\r?\\n");
    assertEquals(4, lines.length);
    assertTrue(lines[0], lines[0].matches("Unsuccessful instanceof check: \\d+ sec"));
    assertTrue(lines[2], lines[2].matches("Successful class cast: \\d+ sec"));
    assertEquals("java CastTest <number-of-iterations>", lines[3]);
  }
}
