/*
 * Checks that main prints Version.VERSION followed by the platform line separator; System.out is
 * swapped for a buffer and restored in finally, so a failure never leaves output redirected.
 */
package com.solrator.toolkit.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

  @Test
  public void mainPrintsTheToolkitVersion() {
    PrintStream saved = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      Version.main(new String[0]);
    } finally {
      System.setOut(saved);
    }
    assertEquals(Version.VERSION + System.getProperty("line.separator"), out.toString());
  }
}
