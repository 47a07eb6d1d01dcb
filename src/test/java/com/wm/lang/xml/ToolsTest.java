/*
 * Tests the command-line tools CompareDirs, FactoryTest and parserTest by calling their main
 * methods with paths in JUnit temporary folders. DocumentTest.out captures what each tool prints,
 * and the tests check that text and any files the tools write. Each CompareDirs call sits in
 * try/finally that sets the static Document.canonicalize back to false, so the flag is false
 * afterwards whatever the tool set it to. Later tests in the same JVM then start from that value.
 */
package com.wm.lang.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the text as UTF-8 bytes into dir/name, replacing any existing file, and returns the
   * File so callers can take its path.
   */
  File write(File dir, String name, String text) throws Exception {
    File f = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes("UTF-8")); }
    return f;
  }

  @Test
  public void compareDirsWritesCanonicalFormsAndDiffsThem() throws Exception {
    File in = tmp.newFolder("in"), out = tmp.newFolder("out"), canon = tmp.newFolder("canon");
    // The input has an XML declaration, a DOCTYPE that names r.dtd in the same folder, attributes
    // in b-then-a order, a comment and an escaped ampersand. Each of these must be handled for the
    // canonical output checked below.
    write(in, "a.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE r SYSTEM \"r.dtd\">\n<r b='2' a=\"1\"><!--x-->t&amp;</r>\n");
    // The DTD declares a default c="3", so the canonical form gains an attribute that the source
    // element does not have.
    write(in, "r.dtd", "<!ELEMENT r (#PCDATA)><!ATTLIST r c CDATA \"3\">");
    // The expected file differs from the tool's output only in c="4", so the diff must report
    // exactly that line on both sides.
    write(canon, "a.xml", "<r a=\"1\" b=\"2\" c=\"4\">t&amp;</r>");
    String s;
    try {
      s = DocumentTest.out(() -> CompareDirs.main(new String[] {in.getPath(), out.getPath(), canon.getPath()}));
    } finally {
      Document.canonicalize = false;
    }
    // Canonical form: declaration and comment dropped, attributes sorted a, b, c with the DTD
    // default added, &amp; kept escaped, and no trailing newline.
    assertEquals("<r a=\"1\" b=\"2\" c=\"3\">t&amp;</r>", new String(Files.readAllBytes(new File(out, "a.xml").toPath()), "UTF-8"));
    assertTrue(s, s.contains("a.xml"));
    // Lines starting "< " come from the written out file and "> " from the canon file, in diff's
    // usual notation.
    assertTrue(s, s.contains("< <r a=\"1\" b=\"2\" c=\"3\">t&amp;</r>"));
    assertTrue(s, s.contains("> <r a=\"1\" b=\"2\" c=\"4\">t&amp;</r>"));
  }

  @Test
  public void factoryTestPrintsNamespacesAndTree() throws Exception {
    String xml = write(tmp.getRoot(), "f.xml", "<?xml version=\"1.0\"?><r xmlns:p=\"urn:p\"><p:e>x</p:e></r>").getPath();
    // With -x and -p the printout holds a Prefix/Uri line for each declared namespace, plus the
    // tree with prefixed names such as p:e.
    String s = DocumentTest.out(() -> FactoryTest.main(new String[] {xml, "-x", "-p"}));
    assertTrue(s, s.contains("Prefix: p\tUri: urn:p"));
    assertTrue(s, s.contains("<p:e>"));
    // HTML is the default; a line break puts the text around it into LINE regions
    String html = write(tmp.getRoot(), "f.html", "<html><body>a<br>b</body></html>").getPath();
    s = DocumentTest.out(() -> FactoryTest.main(new String[] {html, "-p"}));
    // Element names print upper-case even though the source is lower-case.
    assertTrue(s, s.contains("<BODY>"));
    assertTrue(s, s.contains("<LINE>"));
  }

  @Test
  public void parserTestWritesDocumentRunsWithEncodingOption() throws Exception {
    File dir = tmp.newFolder("docs");
    // Only the .xml file should be listed. The part of its name after "encode" becomes the -e
    // option, so doc_encodeSJIS gives -eSJIS.
    write(dir, "doc_encodeSJIS.xml", "<r/>");
    write(dir, "skip.txt", "");
    // parserTest prints a java command line for each matching file, ending in a redirect to the
    // file path plus "Result". The test checks that text and does not run it.
    String s = DocumentTest.out(() -> parserTest.main(new String[] {dir.getPath(), "-d"}));
    String file = new File(dir, "doc_encodeSJIS.xml").getAbsolutePath();
    assertTrue(s, s.contains("java com.wm.lang.xml.Document " + file + " -d -eSJIS > " + file + "Result"));
    assertTrue(s, !s.contains("skip.txt"));
  }

  @Test
  public void compareDirsPassesPathsWithSpacesToDiff() throws Exception {
    // Spaces in folder and file names check that each path reaches diff as a single argument; a
    // split path would stop the diff lines from appearing.
    File in = tmp.newFolder("in dir"), out = tmp.newFolder("out dir"), canon = tmp.newFolder("canon dir");
    write(in, "a b.xml", "<r>t</r>");
    write(canon, "a b.xml", "<r>u</r>");
    String s;
    try {
      s = DocumentTest.out(() -> CompareDirs.main(new String[] {in.getPath(), out.getPath(), canon.getPath()}));
    } finally {
      Document.canonicalize = false;
    }
    assertTrue(s, s.contains("< <r>t</r>"));
    assertTrue(s, s.contains("> <r>u</r>"));
  }

  @Test
  public void toolsShowUsageForMissingDirectory() throws Exception {
    String missing = new File(tmp.getRoot(), "none").getPath();
    // A path that does not exist gives an error message in the output, not an exception, for both
    // tools.
    String s = DocumentTest.out(() -> parserTest.main(new String[] {missing}));
    assertTrue(s, s.contains("Error: " + missing + " is not a directory"));
    try {
      s = DocumentTest.out(() -> CompareDirs.main(new String[] {missing, tmp.getRoot().getPath()}));
    } finally {
      Document.canonicalize = false;
    }
    assertTrue(s, s.contains("Error: " + missing + " is not a directory"));
  }
}
