/*
 * Tests the XML and HTML document model. It covers parsing from streams and strings, encoding
 * detection, DTD attribute defaults and ID declarations, generated markup and text, node criteria,
 * regions, iteration, and entity and character references. Much of it runs through the
 * command-line Document.main, whose System.out output is captured by out. Several tests change
 * static state, namely Document.canonicalize, the token source factory, useXmlReader and a system
 * property, and reset it in finally so that later tests in the same JVM see the defaults.
 */
package com.wm.lang.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.util.Name;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The text is declared and encoded as ISO-8859-1. The internal subset makes id an ID of e with
   * kind defaulting to a, then declares kind again with z beside more. The tests show the second
   * kind is ignored while more is added. The SYSTEM id points to ext.dtd, which doc writes next to
   * the file.
   */
  static final String DOC = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
      + "<!DOCTYPE r SYSTEM \"ext.dtd\" [\n<!ATTLIST e id ID #IMPLIED kind (a|b) \"a\">\n"
      + "<!ATTLIST e kind CDATA \"z\" more CDATA \"m\">\n]>\n"
      + "<r xmlns:p=\"urn:p\"><e id=\"i1\">caf\u00e9 &amp; co</e><!-- c --><e id=\"i2\" kind=\"b\"><![CDATA[x<y]]></e>"
      + "<p:e id=\"i3\">pre</p:e></r>";

  File write(String name, byte[] bytes) throws Exception {
    File f = new File(tmp.getRoot(), name);
    // Raw bytes are written, so each test controls the exact encoding of its file.
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
    return f;
  }

  /**
   * ext.dtd must sit in the same folder as d.xml, because DOC refers to it by a relative SYSTEM
   * id.
   */
  File doc() throws Exception {
    write("ext.dtd", "<!ELEMENT r ANY><!ATTLIST r ver CDATA \"1\">".getBytes("ISO-8859-1"));
    return write("d.xml", DOC.getBytes("ISO-8859-1"));
  }

  /**
   * Lets a lambda that calls main throw checked exceptions.
   */
  interface Main { void run() throws Exception; }

  /**
   * Captures System.out as UTF-8 and decodes it with the same charset, so non-ASCII text such as é
   * compares exactly. The original stream comes back even when main throws.
   */
  static String out(Main m) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try { m.run(); } finally { System.setOut(old); }
    return bytes.toString("UTF-8");
  }

  static String markup(Node n) throws Exception {
    StringBuffer sb = new StringBuffer();
    n.appendGeneratedMarkup(sb);
    return sb.toString();
  }

  static Document parse(String text) throws Exception {
    // No encoding is assigned, so the reader works from the UTF-8 bytes and any declaration in
    // them.
    return new Document(new ByteArrayInputStream(text.getBytes("UTF-8")), "t.xml", null, false);
  }

  @Test
  public void mainPrintsMarkupAndDeclaredEncoding() throws Exception {
    String path = doc().getPath();
    // -d prints the document and -fde its declared encoding. The defaults kind and more appear on
    // the first e as if they had been written there.
    String s = out(() -> Document.main(new String[] {path, "-d", "-fde"}));
    assertTrue(s, s.contains("<e id=\"i1\" kind=\"a\" more=\"m\">caf\u00e9 &amp; co</e><!-- c -->"));
    assertTrue(s, s.contains("<![CDATA[x<y]]>"));
    assertTrue(s, s.contains("Document Encoding is: ISO-8859-1"));
  }

  @Test
  public void mainPrintsCanonicalForm() throws Exception {
    String path = doc().getPath();
    try {
      // -c sets the static Document.canonicalize, hence the reset. The canonical form drops the
      // comment and writes the CDATA content as escaped text.
      String s = out(() -> Document.main(new String[] {path, "-c"}));
      assertTrue(s, s.contains("<r xmlns:p=\"urn:p\"><e id=\"i1\" kind=\"a\" more=\"m\">caf\u00e9 &amp; co</e>"
          + "<e id=\"i2\" kind=\"b\" more=\"m\">x&lt;y</e>"));
    } finally {
      Document.canonicalize = false;
    }
  }

  @Test
  public void mainShowsDtdFromExternalSubsetWithFirstAttributeBindingKept() throws Exception {
    String path = doc().getPath();
    // -qs prints the DTD merged from both subsets. Only the first ATTLIST binding of kind is kept,
    // so the default z never appears.
    String s = out(() -> Document.main(new String[] {path, "-qs"}));
    assertTrue(s, s.contains("<!ATTLIST r\n    ver CDATA \"1\" >"));
    assertTrue(s, s.contains("kind (a | b) \"a\"\n    more CDATA \"m\" >"));
    assertFalse(s, s.contains("\"z\""));
  }

  @Test
  public void mainWritesOutputFileWithoutEncoding() throws Exception {
    String path = write("s.xml", "<?xml version=\"1.0\"?><r>x</r>".getBytes("UTF-8")).getPath();
    File target = new File(tmp.getRoot(), "o.xml");
    // -o: writes the markup to the given file; a source without an encoding declaration comes out
    // byte for byte.
    Document.main(new String[] {path, "-o:" + target.getPath()});
    assertEquals("<?xml version=\"1.0\"?><r>x</r>", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
  }

  @Test(timeout = 10000)
  public void cloneHoldsTheBuiltTree() throws Exception {
    Document d = parse("<?xml version=\"1.0\"?><r><e>1</e></r>");
    // Walking to the first element before cloning lets the clone hold the whole tree. The second
    // case pins that a clone taken without that call, from a document whose root is empty, gives
    // empty markup.
    d.getFirstElement();
    assertEquals("<?xml version=\"1.0\"?><r><e>1</e></r>", markup(d.getClone()));
    assertEquals("", markup(parse("<?xml version=\"1.0\"?><r/>").getClone()));
  }

  @Test
  public void readerFindsEncodingFromMarkDeclarationOrAssignment() throws Exception {
    byte[] le = "<?xml version=\"1.0\"?><r>\u00e9\u4e2d</r>".getBytes("UTF-16LE");
    // The FF FE byte order mark before UTF-16LE bytes is enough to decode the text, with no
    // encoding declared.
    byte[] bom = new byte[le.length + 2];
    bom[0] = (byte) 0xFF; bom[1] = (byte) 0xFE;
    System.arraycopy(le, 0, bom, 2, le.length);
    assertEquals("\u00e9\u4e2d", new Document(new ByteArrayInputStream(bom), "u.xml", null, false).getText());
    // text goes through the "Unicode" encoding
    assertEquals("\u4e2d", new Document("<?xml version=\"1.0\"?><r>\u4e2d</r>", "u.xml", null, false).getText());
    // a stream's declaration replaces the assigned encoding, text made in a known encoding keeps it
    String latin = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>\u00e9</r>";
    // The stream declares ISO-8859-1, and that wins over the assigned UTF-8; otherwise the single
    // é byte would not decode to é.
    assertEquals("\u00e9", new Document(new ByteArrayInputStream(latin.getBytes("ISO-8859-1")), "u.xml", "UTF-8", false).getText());
    assertEquals("\u00e9", new Document(latin, "u.xml", "UTF-8", false).getText());
    // HTML: the meta charset
    String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\"></head>"
        + "<body>\u20ac</body></html>";
    // Read as HTML, the meta charset selects windows-1252, so the single euro byte decodes to €.
    Document h = new Document(new ByteArrayInputStream(html.getBytes("windows-1252")), "p.html", null, false, false);
    assertEquals("\u20ac", h.getText().trim());
    try {
      // 0xC3 starts a two-byte UTF-8 sequence, but '(' cannot continue it, so completeLoad fails
      // with an encoding error.
      new Document(new ByteArrayInputStream(new byte[] {'<', 'r', '>', (byte) 0xC3, '(', '<', '/', 'r', '>'}),
          "b.xml", null, false).completeLoad();
      fail();
    } catch (WMDocumentException e) {
      assertTrue(e.toString(), e.toString().contains("Incorrect character encoding"));
    }
  }

  @Test
  public void xmlUtilFindsDeclaredEncoding() throws Exception {
    // With no arguments, XmlUtil.main prints its own sample result.
    assertEquals("result=\"EUC-JP\"", out(() -> XmlUtil.main(new String[0])).trim());
    byte[] b = "<?xml version=\"1.0\" encoding=\"Shift_JIS\"?><r/>".getBytes("ASCII");
    // The declared name Shift_JIS is mapped to the Java charset name SJIS.
    assertEquals("SJIS", XmlUtil.getEncodingJavaName(new ByteArrayInputStream(b)));
  }

  @Test
  public void mainIteratesOverMatchingNodesInMovingWindow() throws Exception {
    String path = doc().getPath();
    // The pattern file binds prefix q to urn:p and lists two criteria. -iw prints each matching
    // node on its own line in document order, defaults included, skipping the root and the
    // comment.
    File pattern = write("p.txt", "namespace q urn:p\ncriterion q:*\ncriterion e\n".getBytes("UTF-8"));
    String s = out(() -> Document.main(new String[] {path, "-iw:" + pattern.getPath(), "-d"}));
    assertEquals("<e id=\"i1\" kind=\"a\" more=\"m\">caf\u00e9 &amp; co</e>\n"
        + "<e id=\"i2\" kind=\"b\" more=\"m\"><![CDATA[x<y]]></e>\n<p:e id=\"i3\">pre</p:e>\n", s);
  }

  @Test
  public void criteriaMatchPrefixAndLocalName() throws Exception {
    // The children of r are e, p:e, p:f and the text t; each expected string has one digit per
    // child, in that order.
    Document d = parse("<?xml version=\"1.0\"?><r xmlns:p=\"urn:p\"><e/><p:e/><p:f/>t</r>");
    Node r = d.getFirstElement();
    Node e = r.getFirstChild(), pe = e.getNextSibling(), pf = pe.getNextSibling(), text = pf.getNextSibling();
    Values ns = new Values();
    ns.put("q", Name.create("urn:p"));
    // For example, q:* matches p:e and p:f through urn:p but not e; * alone matches only the
    // unprefixed e; *:* matches every element but not the text.
    String[] patterns = {"e", "*:e", "q:*", "p:f", "*", "*:*"};
    String[] expected = {"1000", "1100", "0110", "0010", "1000", "1110"};
    for (int i = 0; i < patterns.length; i++) {
      NodeCriterion c = new NodeCriterion(patterns[i], ns);
      String got = "" + (c.isSatisfiedBy(e) ? 1 : 0) + (c.isSatisfiedBy(pe) ? 1 : 0)
          + (c.isSatisfiedBy(pf) ? 1 : 0) + (c.isSatisfiedBy(text) ? 1 : 0);
      assertEquals(patterns[i], expected[i], got);
    }
    // A pattern with two colons, an empty prefix or local part, or no text at all is rejected when
    // the criterion is constructed.
    for (String bad : new String[] {"a:b:c", ":e", "p:", ""}) {
      try {
        new NodeCriterion(bad, null);
        fail(bad);
      } catch (WMDocumentException x) {
        assertTrue(x.toString(), x.toString().contains("Invalid node criterion pattern"));
      }
    }
  }

  @Test
  public void idLookupKeepsEveryNodeWithTheId() throws Exception {
    Document d = parse("<?xml version=\"1.0\"?><r><e k=\"a\">1</e><e k=\"a\">2</e><f k=\"a\">3</f></r>");
    // k is declared as an ID of element e only, so f's k is ignored. getNodeById gives the first
    // match and getNodeArrayById keeps every duplicate; an unknown id gives null.
    d.declareIdAttribute(null, Name.create("e"), null, Name.create("k"));
    assertEquals("1", d.getNodeById("a").getText());
    Node[] all = d.getNodeArrayById("a");
    assertEquals(2, all.length);
    assertEquals("2", all[1].getText());
    assertEquals(null, d.getNodeById("b"));
    // a fresh document: the DTD's ID declarations are read as the load completes
    String inner = DOC.replace(" SYSTEM \"ext.dtd\"", "");
    assertEquals("x<y", parse(inner).getNodeById("i2").getText());
    assertEquals(1, parse(inner).getNodeArrayById("i1").length);
  }

  @Test
  public void mainPrintsHtmlListsOnce() throws Exception {
    // -h reads the file as HTML; the nested list must be printed once and unchanged.
    String path = write("l.html", "<HTML><BODY><DIV><OL><LI>x</LI></OL></DIV></BODY></HTML>".getBytes("UTF-8")).getPath();
    assertEquals("<HTML><BODY><DIV><OL><LI>x</LI></OL></DIV></BODY></HTML>",
        out(() -> Document.main(new String[] {path, "-h", "-d"})).trim());
  }

  @Test
  public void regionSpansSiblings() throws Exception {
    Document d = parse("<?xml version=\"1.0\"?><r><a>1</a><b>2</b><c>3</c></r>");
    Node a = d.getFirstElement().getFirstChild(), c = a.getNextSibling().getNextSibling();
    // Each true includes its end node and each false excludes it: a to c inclusive gives 123, and
    // exclusive leaves only b's 2.
    assertEquals("123", d.getRegionNode(a, true, c, true).getText());
    assertEquals("2", d.getRegionNode(a, false, c, false).getText());
  }

  @Test
  public void otherParsersReadTheSameDocument() throws Exception {
    String path = doc().getPath();
    try {
      // -pSunSAX installs another token source factory for the whole class, so it is reset to null
      // in finally.
      String s = out(() -> Document.main(new String[] {path, "-pSunSAX", "-d"}));
      assertTrue(s, s.contains(">caf\u00e9 &amp; co</e>"));
      assertTrue(s, s.contains(">x&lt;y</e>"));
    } finally {
      Document.setXmlTokenSourceFactory(null);
    }
    System.setProperty("watt.core.xmlreader", "sun");
    // Setting useXmlReader back to UXR_UNKNOWN makes the property be consulted again; both the
    // flag and the property are restored afterwards.
    Document.useXmlReader = Document.UXR_UNKNOWN;
    try {
      Document d = new Document(new ByteArrayInputStream(DOC.getBytes("ISO-8859-1")), path, null, false);
      // The first child of r is the first e, whose text has &amp; resolved.
      assertEquals("caf\u00e9 & co", d.getFirstElement().getFirstChild().getText());
    } finally {
      System.clearProperty("watt.core.xmlreader");
      Document.useXmlReader = Document.UXR_UNKNOWN;
    }
  }

  static Document html(String text) throws Exception {
    return new Document(new ByteArrayInputStream(text.getBytes("UTF-8")), "p.html", null, false, false);
  }

  @Test
  public void htmlTextKeepsLastCharacterBeforeFalseNode() throws Exception {
    // div holds b, a LINE region, br, i and a LINE region: the last text must stay whole
    assertEquals("xy", html("<html><body><div><b>xy</b><br><i></i></div></body></html>").getTextAsData());
  }

  @Test
  public void preformattedTextIsCutIntoWholeLines() throws Exception {
    // A LF and a CRLF both end a line, and the trailing CRLF leaves no empty line after ab.
    for (String[] c : new String[][] {{"ab\ncd", "[ab][cd]"}, {"ab\r\n", "[ab]"}}) {
      // Walks from html to body to pre; the line pieces are the children of pre for which
      // isFalseNode is true.
      Node pre = html("<html><body><pre>" + c[0] + "</pre></body></html>").getFirstElement().getFirstChild().getFirstChild();
      StringBuilder lines = new StringBuilder();
      for (Node n = pre.getFirstChild(); n != null; n = n.getNextSibling())
        if (n.isFalseNode()) lines.append('[').append(n.getText()).append(']');
      assertEquals(c[0], c[1], lines.toString());
    }
  }

  @Test
  public void malformedContentspecsAreDocumentErrors() throws Exception {
    // Each contentspec here is malformed, and the exception message quotes the whole declaration,
    // e.g. "<!ELEMENT x (a) b>".
    for (String bad : new String[] {"(#PCDATA|a)", "(a) b", "(|a)", "(#PCDATA*)", " ", "("}) {
      try {
        new ElementDef(null, Name.create("x"), bad).getContentType();
        fail(bad);
      } catch (WMDocumentException x) {
        assertTrue(x.toString(), x.toString().contains("<!ELEMENT x " + bad + ">"));
      }
    }
    // Mixed content with a trailing space, a repeated sequence, and plain #PCDATA are all accepted
    // as CONTENT_PARTICLES.
    for (String good : new String[] {"(#PCDATA|a)* ", "(a,b)+", "(#PCDATA)"})
      assertEquals(good, ElementDef.CONTENT_PARTICLES, new ElementDef(null, Name.create("x"), good).getContentType());
  }

  @Test
  public void iteratorOnChildlessNodeStaysInsideIt() throws Exception {
    Node a = parse("<?xml version=\"1.0\"?><r><a/><b/></r>").getFirstElement().getFirstChild();
    // An iterator started at the childless a returns null at once and never reaches the sibling b.
    assertNull(new NodeIterator(a, null, false).getNextNode());
  }

  @Test
  public void regionFromChildOfDocumentStartsAtThatChild() throws Exception {
    Document d = parse("<?xml version=\"1.0\"?><!--c--><r><s>y</s><a>x</a></r>");
    Node first = d.getFirstChild();
    // When the start node is a direct child of the document, here the leading comment, the region
    // begins with that very node.
    assertSame(first, d.getRegionNode(first, true, d.getFirstElement().getLastChild(), true).getFirstChild());
  }

  @Test
  public void parsedTextGivesItsCharacters() throws Exception {
    TextNode t = (TextNode) parse("<?xml version=\"1.0\"?><r>abc</r>").getFirstElement().getFirstChild();
    // The returned array holds exactly the characters abc.
    assertEquals("abc", new String(t.getTextArray()));
  }

  @Test
  public void xmlUtilReturnsNullForEncodingCutAtTheReadLimit() throws Exception {
    // The declaration is 64 characters, the pushback limit, so the encoding value lies beyond what
    // is read and no encoding is returned.
    String decl = "<?xml version=\"1.0\" standalone=\"yes\"                   encoding=";
    assertEquals(64, decl.length());
    byte[] b = (decl + "\"UTF-8\"?><r/>").getBytes("ASCII");
    assertNull(XmlUtil.getEncodingSpec(new PushbackInputStream(new ByteArrayInputStream(b), 64)));
  }

  @Test
  public void declaredDefaultIsAddedAfterAnUnmatchedAttribute() throws Exception {
    // The ATTLIST covers e only: f keeps its own k, and e, which comes after it, still gets the
    // default d.
    Document d = parse("<?xml version=\"1.0\"?><!DOCTYPE r [<!ATTLIST e k CDATA \"d\">]><r><f k=\"z\"/><e/></r>");
    assertEquals("<?xml version=\"1.0\"?><r><f k=\"z\"/><e k=\"d\"/></r>", markup(d));
  }

  @Test
  public void characterReferencesBeyondTheTable() throws Exception {
    // A code point beyond the BMP becomes a surrogate pair. A negative reference, and one above
    // U+10FFFF inside an entity value, both produce no character.
    assertEquals("a\ud83d\ude00b", parse("<?xml version=\"1.0\"?><r>a&#x1F600;b</r>").getText());
    assertEquals("ab", parse("<?xml version=\"1.0\"?><r>a&#-5;b</r>").getText());
    assertEquals("axyb", parse("<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY e \"x&#x110000;y\">]><r>a&e;b</r>").getText());
  }

  @Test
  public void unresolvedEntityMessageNamesTheReference() throws Exception {
    try {
      // Entity a refers to the undeclared b, and the error names &b;, not &a;.
      parse("<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY a \"&b;\">]><r>&a;</r>").completeLoad();
      fail();
    } catch (WMDocumentException x) {
      assertTrue(x.toString(), x.toString().contains("Can't resolve reference &b;"));
    }
  }
}
