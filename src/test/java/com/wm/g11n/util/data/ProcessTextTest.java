/*
 * Runs processText.main on a file of lines starting with "<td>", read in groups of four per
 * language record, and checks the quoted CSV it writes. A first field with a slash, such as
 * "fre/fra", yields one row per code, both sharing the other three fields. The lone "<td>eng" at
 * the end does not complete a record and gives no row.
 */
package com.wm.g11n.util.data;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessTextTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void convertsRecordsToCsvWithAlternativeIso3() throws Exception {
    File in = tmp.newFile("lang.txt");
    File out = new File(tmp.getRoot(), "lang.csv");
    Files.write(in.toPath(), Arrays.asList(
        "<td>fre/fra", "<td>fr", "<td>French", "<td>francais",
        "<td>deu", "<td>de", "<td>German", "<td>allemand",
        "<td>eng"), StandardCharsets.UTF_8);

    processText.main(new String[] {in.getPath(), out.getPath()});

    List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
    assertEquals(Arrays.asList(
        "\"fre\",\"fr\",\"French\",\"francais\"",
        "\"fra\",\"fr\",\"French\",\"francais\"",
        "\"deu\",\"de\",\"German\",\"allemand\""), lines);
  }
}
