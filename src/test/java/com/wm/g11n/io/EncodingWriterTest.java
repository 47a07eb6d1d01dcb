/*
 * Builds code-point-to-byte mappings with addConvertionPoint, saves them with writeMappingToFile,
 * and loads them per file through EncodingManager.getEncodingWriter. It then checks that mapped
 * characters are written as their bytes and all others in the charset. It also checks that saving
 * does not stop a writer from using its mapping.
 */
package com.wm.g11n.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncodingWriterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesMappedCodePointsFromMappingFiles() throws Exception {
    String scr1 = new File(tmp.getRoot(), "one.scr").getPath();
    String scr2 = new File(tmp.getRoot(), "two.scr").getPath();
    EncodingWriter maker = new EncodingWriter(new ByteArrayOutputStream(), "UTF-8");
    maker.addConvertionPoint('b', new byte[] {'B', 'C', 'D'});
    maker.addConvertionPoint(0x10300, new byte[] {'#'});
    maker.writeMappingToFile(scr1);
    EncodingWriter other = new EncodingWriter(new ByteArrayOutputStream(), "UTF-8");
    other.addConvertionPoint('c', new byte[] {'*'});
    other.writeMappingToFile(scr2);

    // Clearing first makes both lookups start from an empty manager cache.
    EncodingManager.clearCache();
    ByteArrayOutputStream out1 = new ByteArrayOutputStream();
    ByteArrayOutputStream out2 = new ByteArrayOutputStream();
    EncodingWriter ew1 = EncodingManager.getEncodingWriter(out1, scr1, "UTF-8");
    EncodingWriter ew2 = EncodingManager.getEncodingWriter(out2, scr2, "UTF-8");
    // each writer keeps the mapping of its own file; unmapped characters, a supplementary one
    // included, are written in the charset
    ew1.write("ab\ud800\udf00c\ud83d\ude00");
    ew1.close();
    ew2.write("abc");
    ew2.close();
    // Tracing ew1: 'a' is unmapped, 'b' gives BCD, U+10300 gives '#', and 'c' is unmapped in file
    // one. The emoji pair goes out as UTF-8.
    assertEquals("aBCD#c\ud83d\ude00", out1.toString("UTF-8"));
    // File two maps only 'c', so 'b' keeps its own form even though file one maps it.
    assertEquals("ab*", out2.toString("UTF-8"));
  }

  @Test
  public void savingTheMappingKeepsItInUse() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    EncodingWriter ew = new EncodingWriter(out, "UTF-8");
    ew.addConvertionPoint('b', new byte[] {'B', 'C'});
    ew.write("b");
    ew.writeMappingToFile(new File(tmp.getRoot(), "map.scr").getPath());
    ew.write("b");
    ew.close();
    // Both writes of 'b' give BC, one before saving and one after.
    assertEquals("BCBC", out.toString("UTF-8"));
  }
}
