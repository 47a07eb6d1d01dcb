/*
 * Runs each of two generator entry points, one in the default package and one in
 * com.wm.g11n.util.data, in a child JVM whose working folder holds a small UnicodeData.txt. Each
 * run writes an "Output" Java source listing, for every decomposition tag, the ranges of
 * characters that carry it. The tests check the fields, that both generators write identical text,
 * that characters beyond U+FFFF are left out, and that a missing input file gives exit code 1.
 */
package com.wm.g11n.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildDataTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs a main class in a new JVM whose working folder is dir, as the tool is used. */
  private static int run(String mainClass, File dir) throws Exception {
    // The child classpath holds the location of the generator classes and of the ICU4J jar,
    // because the generators need both.
    String cp = new File(Class.forName("buildData").getProtectionDomain().getCodeSource().getLocation().toURI())
        + File.pathSeparator
        + new File(com.ibm.icu.text.UnicodeSet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // inheritIO sends the child's output to the test log, and waitFor returns its exit code for
    // the assertions.
    Process p = new ProcessBuilder(java, "-cp", cp, mainClass).directory(dir).inheritIO().start();
    return p.waitFor();
  }

  @Test
  public void bothGeneratorsWriteTheRangesOfEachDecompositionTag() throws Exception {
    File dir = tmp.getRoot();
    // The sample covers no tag (A), the noBreak tag (U+00A0), two consecutive characters with
    // canonical decompositions (U+00C0 and U+00C1), and the circle tag (U+2460).
    Files.write(new File(dir, "UnicodeData.txt").toPath(), Arrays.asList(
        "0041;LATIN CAPITAL LETTER A;Lu;0;L;;;;;N;;;;0061;",
        "00A0;NO-BREAK SPACE;Zs;0;CS;<noBreak> 0020;;;;N;NON-BREAKING SPACE;;;;",
        "00C0;LATIN CAPITAL LETTER A WITH GRAVE;Lu;0;L;0041 0300;;;;N;;;;00E0;",
        "00C1;LATIN CAPITAL LETTER A WITH ACUTE;Lu;0;L;0041 0301;;;;N;;;;00E1;",
        "2460;CIRCLED DIGIT ONE;No;0;ON;<circle> 0031;;1;1;N;;;;;"), StandardCharsets.UTF_8);
    String expected = null;
    for (String tool : new String[] {"buildData", "com.wm.g11n.util.data.buildData"}) {
      assertEquals(0, run(tool, dir));
      String out = new String(Files.readAllBytes(new File(dir, "Output").toPath()), StandardCharsets.UTF_8);
      assertTrue(out, out.startsWith("package com.wm.g11n.util.data;\n\npublic class RangedNormalizerData {\n"));
      // Ranges are written as decimal start and end pairs with the end exclusive, so the single
      // U+00A0 (160) becomes "160|161|".
      assertTrue(out, out.contains("public String R_noBreak=\"160|161|\";"));
      assertTrue(out, out.contains("public String R_circle=\"9312|9313|\";"));
      // A tag with no characters in the input still gets a field, with an empty string.
      assertTrue(out, out.contains("public String R_wide=\"\";"));
      // R_main joins every decomposable character, canonical ones included. U+00C0 and U+00C1 (192
      // and 193) merge into the range 192 to 194.
      assertTrue(out, out.contains("public String R_main=\"160|161|192|194|9312|9313|\";"));
      // After the first generator, each run's output must match the previous one byte for byte.
      if (expected != null)
        assertEquals(expected, out);
      expected = out;
    }
  }

  @Test
  public void supplementaryCodePointsStayOutOfTheRanges() throws Exception {
    File dir = tmp.getRoot();
    // The only entry is U+1D400, which lies beyond the BMP, so every range field must stay empty.
    Files.write(new File(dir, "UnicodeData.txt").toPath(), Arrays.asList(
        "1D400;MATHEMATICAL BOLD CAPITAL A;Lu;0;L;<font> 0041;;;;N;;;;;"), StandardCharsets.UTF_8);
    for (String tool : new String[] {"buildData", "com.wm.g11n.util.data.buildData"}) {
      assertEquals(0, run(tool, dir));
      String out = new String(Files.readAllBytes(new File(dir, "Output").toPath()), StandardCharsets.UTF_8);
      assertTrue(out, out.contains("public String R_font=\"\";"));
      assertTrue(out, out.contains("public String R_main=\"\";"));
    }
  }

  @Test
  public void missingInputWritesNothing() throws Exception {
    // With no UnicodeData.txt in the folder, the tool exits with 1 and writes no Output file.
    assertEquals(1, run("com.wm.g11n.util.data.buildData", tmp.getRoot()));
    assertFalse(new File(tmp.getRoot(), "Output").exists());
  }
}
