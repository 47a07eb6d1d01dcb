/*
 * Tests the XQL engine: XqlQuery parsing, evaluation and printing back to text, and its main
 * method in parse (-p) and execute (-e) modes. It also covers XqlTokenBuffer, TreeExpression over
 * Documents and IData, generated queries, variable substitution, and ResultSet merging. Most
 * checks evaluate queries against the fixed DOC text through doc() and strings(). The main methods
 * are driven through run(), which captures System.out.
 */
package com.wm.lang.xql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XqlQueryTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The three i elements order differently by n as numbers (3, 7, 10) than as text, and s mixes
   * case (b, A, c) for case-sensitive and case-insensitive tests. j holds a decimal and p:k a
   * namespaced name.
   */
  static final String DOC = "<?xml version=\"1.0\"?><r xmlns:p=\"urn:p\"><i n=\"3\" s=\"b\">x</i><i n=\"7\" s=\"A\">y</i>"
      + "<i n=\"10\" s=\"c\">z</i><j>1.5</j><p:k>pk</p:k></r>";

  interface Main { void run() throws Exception; }

  /**
   * Sends System.out to a buffer while the tool runs and restores it in finally, even if the tool
   * throws. The bytes are decoded with the platform default charset.
   */
  String run(Main m) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try { m.run(); } finally { System.setOut(old); }
    return bytes.toString();
  }

  String file(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes()); }
    return f.getPath();
  }

  static Document doc() throws Exception {
    // Parses DOC from UTF-8 bytes under the name d.xml. Each call builds a new Document, so tests
    // do not share node state.
    return new Document(new ByteArrayInputStream(DOC.getBytes("UTF-8")), "d.xml", null, false);
  }

  static String[] strings(String query, Object tree) throws Exception {
    // getStringArray returns null, not an empty array, when nothing matches, as the out-of-range
    // subscript test shows.
    return new XqlQuery(query, (Values) null).getStringArray(tree);
  }

  @Test
  public void parseModeEchoesCanonicalQueriesPastNamespaceSections() throws Exception {
    // The blank line and the namespace section, which binds prefix q to urn:p, produce no entry.
    // Parse mode prints each query as Source and Parse lines separated by "--", with single quotes
    // shown as double.
    String q = file("q.txt", "/r/i[@s='b']/@n\n\n<namespaces>\nq\nurn:p\n</namespaces>\nr//i[0 $to$ -1]\n");
    String s = run(() -> XqlQuery.main(new String[] {"-p", q}));
    assertTrue(s, s.contains(" Parse: /r/i[@s=\"b\"]/@n\n--\nSource: r//i[0 $to$ -1]\n Parse: r//i[0 $to$ -1]"));
  }

  @Test
  public void executeModeRunsQueriesWithNamespaceSections() throws Exception {
    String xml = file("d.xml", DOC);
    // The last query, "/r/i[", is unterminated. main must report it without throwing, because an
    // exception would fail this test before any check.
    String q = file("q.txt", "/r/i[@n $gt$ 5]/@n\ncount(/r/i)\n/r/i!regex('^[xz]$')\n<namespaces>\nq\nurn:p\n</namespaces>\n/r/q:k\n/r/i[\n");
    String s = run(() -> XqlQuery.main(new String[] {"-e", xml, q}));
    // $gt$ compares n as numbers, so 7 and 10 pass and 3 does not.
    assertTrue(s, s.contains("<xql:query>/r/i[@n $gt$ 5]/@n</xql:query>\n  <xql:result>\n    <xql:str>7</xql:str>\n    <xql:str>10</xql:str>"));
    // count(/r/i) prints as the string 3.
    assertTrue(s, s.contains("<xql:str>3</xql:str>"));
    // !regex('^[xz]$') keeps the i elements whose text is x or z.
    assertTrue(s, s.contains("<xql:str>x</xql:str>\n    <xql:str>z</xql:str>\n  </xql:result>"));
    // Prefix q is mapped to urn:p by the section, so /r/q:k matches p:k, which prints with the
    // prefix used in the document.
    assertTrue(s, s.contains("<xql:query>/r/q:k</xql:query>\n  <xql:result>\n<p:k>pk</p:k>"));
  }

  @Test
  public void tokenBufferPrintsTokens() throws Exception {
    // The escaped quote in 'x\'y' must stay inside the literal, and $ge$ prints as >=.
    String q = file("t.txt", "a[@b $ge$ 1.5 and 'x\\'y' != 2]\n");
    String s = run(() -> XqlTokenBuffer.main(new String[] {q}));
    assertTrue(s, s.contains("Tokens: a [ @ b >= 1.5 and \"x'y\" != 2 ]"));
  }

  @Test
  public void malformedQueriesReportTheirMessages() throws Exception {
    String[][] cases = {
      {"/r/i[@n", "Missing ']'"},
      {"/r/i[@n = 'x", "Missing terminating ' in x"},
      {"foo(/r)", "Function or method foo not recognized"},
      {"/r/i[@n $lt$ true()]", "Relation LT is not defined for type BOOLEAN"},
      {".5", "Floating point numbers must begin with a digit"},
    };
    for (String[] c : cases) {
      try {
        new XqlQuery(c[0], (Values) null);
        fail(c[0]);
      } catch (WattException e) {
        // Only the message text is checked, by substring, not the exception's exact wording.
        assertTrue(e.toString(), e.toString().contains(c[1]));
      }
    }
  }

  @Test
  public void relationsCompareAsTheirOperandTypes() throws Exception {
    Document d = doc();
    // $le$ compares numerically: only 3 is at most 3.
    assertArrayEquals(new String[] {"3"}, strings("/r/i[@n $le$ 3]/@n", d));
    assertArrayEquals(new String[] {"3", "10"}, strings("/r/i[@n != 7]/@n", d));
    assertArrayEquals(new String[] {"7", "10"}, strings("/r/i[@n $ge$ 7]/@n", d));
    // Case-sensitive string comparison: only "A" (code 65) is below "b" (98); "c" (99) is not.
    assertArrayEquals(new String[] {"A"}, strings("/r/i[@s < 'b']/@s", d));
    // $ilt$ ignores case: "A" is below "B", but "b" equals it and "c" is above it.
    assertArrayEquals(new String[] {"A"}, strings("/r/i[@s $ilt$ 'B']/@s", d));
    assertArrayEquals(new String[] {"b", "c"}, strings("/r/i[@s $ige$ 'B']/@s", d));
    // The element text 1.5 is compared as a number, and the result is the j element's text.
    assertArrayEquals(new String[] {"1.5"}, strings("/r/j[. = 1.5]", d));
    // $all$ with $ne$ drops the element whose n is 3 and keeps those with 7 and 10.
    assertArrayEquals(new String[] {"y", "z"}, strings("/r/i[$all$ @n $ne$ '3']", d));
  }

  @Test
  public void subscriptsSelectIndexesAndRanges() throws Exception {
    Document d = doc();
    // A negative subscript counts from the end: -1 is the last i, n=10.
    assertArrayEquals(new String[] {"10"}, strings("/r/i[-1]/@n", d));
    assertArrayEquals(new String[] {"3", "10"}, strings("/r/i[0,2]/@n", d));
    assertArrayEquals(new String[] {"7", "10"}, strings("/r/i[1 $to$ -1]/@n", d));
    // Index 1 appears in both the range 0..1 and the list, yet is returned once.
    assertArrayEquals(new String[] {"3", "7"}, strings("/r/i[0 $to$ 1, 1]/@n", d));
    assertEquals(null, strings("/r/i[5]/@n", d));
  }

  @Test
  public void treeExpressionsReadDocumentsAndIData() throws Exception {
    // data holds a = "x1" and b = an inner IData with v = "z", so XQL can follow /b/v through the
    // nested record.
    IData inner = IDataFactory.create();
    inner.getCursor().insertAfter("v", "z");
    IData data = IDataFactory.create();
    IDataCursor c = data.getCursor();
    c.insertAfter("a", "x1");
    c.insertAfter("b", inner);
    c.destroy();
    assertEquals("z", TreeExpression.create("XQL", "/b/v", (Values) null).getString(data));
    assertEquals("x1", TreeExpression.create("VARNAME", "a", (Values) null).getString(Values.use(data)));
    // A CONSTANT expression returns its own text, k, whatever tree it is given.
    assertEquals("k", TreeExpression.create("CONSTANT", "k", (Values) null).getString(data));
    Values ns = new Values();
    ns.put("q", com.wm.util.Name.create("urn:p"));
    assertEquals("pk", TreeExpression.create("XQL", "/r/q:k", ns).getString(doc()));
    try {
      // A plain String is neither a Document nor IData, so evaluation fails with a WattException.
      TreeExpression.create("XQL", "/b", (Values) null).getString("no tree");
      fail();
    } catch (WattException e) {
      assertTrue(e.toString(), e.toString().contains("Tree type not supported"));
    }
  }

  @Test
  public void generatedQueriesSelectTheNodeAgain() throws Exception {
    Document d = doc();
    // The root's children are i, i, i, j and p:k, so the third child is the i holding "z".
    Node third = d.getFirstElement().getFirstChild().getNextSibling().getNextSibling();
    // Generated paths use zero-based indexes on every step, including the root.
    String q = TreeExpression.generateQueryString("XQL", d, third.getPosition(), null, false, null);
    assertEquals("/r[0]/i[2]", q);
    assertEquals("z", new XqlQuery(q, (Values) null).getNode(d).getText());

    IData inner = IDataFactory.create();
    IData data = IDataFactory.create();
    IDataCursor c = data.getCursor();
    c.insertAfter("a", "x");
    c.insertAfter("b", inner);
    c.destroy();
    assertEquals("/b[0]", TreeExpression.generateQueryString("XQL", data, inner, null, false, new Values()));

    Values vars = new Values();
    vars.put("name", "i");
    String expr = VariableUtils.substitute("/r/%name%[-1]", vars);
    assertEquals("/r/i[-1]", expr);
    assertEquals("z", new XqlQuery(expr, (Values) null).getString(d));
  }
  @Test
  public void generatedQueriesIndexSameNamedKeys() throws Exception {
    IData inner = IDataFactory.create();
    inner.getCursor().insertAfter("v", "z");
    IData data = IDataFactory.create();
    IDataCursor c = data.getCursor();
    c.insertAfter("b", "x");
    c.insertAfter("b", inner);
    c.destroy();
    // Both keys are named b and inner is the second, so its index among same-named keys is 1.
    String q = TreeExpression.generateQueryString("XQL", data, inner, null, false, new Values());
    assertEquals("/b[1]", q);
    assertEquals("z", new XqlQuery(q + "/v", (Values) null).getString(data));

    com.wm.util.List path = new com.wm.util.List();
    path.addElement(data);
    path.addElement(inner);
    // The list gives the path from the root record to the target and yields the same query text.
    assertEquals("/b[1]", IDataModel.buildQueryFromList(path));
  }

  @Test
  public void generatedQueriesIndexArrayElements() throws Exception {
    IData e0 = IDataFactory.create();
    e0.getCursor().insertAfter("x", "a");
    IData e1 = IDataFactory.create();
    IDataCursor c = e1.getCursor();
    c.insertAfter("x", "b");
    // new String makes target a separate object from any interned "c" literal. e1 holds two x
    // keys, so the target is x[1].
    String target = new String("c");
    c.insertAfter("x", target);
    c.destroy();
    IData data = IDataFactory.create();
    data.getCursor().insertAfter("arr", new IData[] {e0, e1});
    String q = TreeExpression.generateQueryString("XQL", data, target, null, false, new Values());
    // arr[0] picks the array key, *[1] picks its second element, e1, and x[1] picks the second x
    // within it.
    assertEquals("/arr[0]/*[1]/x[1]", q);
    assertEquals("c", new XqlQuery(q, (Values) null).getString(data));
  }

  @Test
  public void htmlQueriesLeaveNamesForLaterXml() throws Exception {
    Document html = new Document("<html><body><p id=\"a\">t</p></body></html>", "h.html", null, false, false);
    Document xml = new Document("<?xml version=\"1.0\"?><r><p id=\"b\">u</p></r>", "x.xml", null, false);
    // Each query is built once and run on the HTML document first, then on the XML document. What
    // the first run keeps inside the query must not stop the XML run from matching by name.
    for (String[] c : new String[][] {{"//p/@id", "a", "b"}, {"//*[@id]", "t", "u"}, {"//*[p]/p", "t", "u"}}) {
      XqlQuery q = new XqlQuery(c[0], (Values) null);
      assertArrayEquals(c[0], new String[] {c[1]}, q.getStringArray(html));
      assertArrayEquals(c[0], new String[] {c[2]}, q.getStringArray(xml));
    }
  }

  @Test
  public void parsedQueriesPrintBackToEquivalentText() throws Exception {
    assertEquals("/r/*:*", new XqlQuery("/r/*:*", (Values) null).parseToXql());
    // Printing the double $not$ back to text must give a query that still selects n=3.
    String q = new XqlQuery("/r/i[$not$ $not$ @s = 'b']/@n", (Values) null).parseToXql();
    assertArrayEquals(q, new String[] {"3"}, strings(q, doc()));
  }

  @Test
  public void subscriptAndFilterTestsUseTheLeftSet() throws Exception {
    // The subscript and index() inside the filter apply to the i children of each r. r has a
    // second i, so its j is returned.
    assertArrayEquals(new String[] {"1.5"}, strings("/r[i[1]]/j", doc()));
    assertArrayEquals(new String[] {"1.5"}, strings("/r[i[index() = 1]]/j", doc()));
  }

  @Test
  public void literalMayStartWithEscapedQuote() throws Exception {
    assertTrue(new XqlTokenBuffer("a = '\\'x'").toString().contains("\"'x\""));
  }

  @Test
  public void mergeRemoveDupsHandlesSharedPositions() throws Exception {
    // mergeRemoveDups orders entries by the position passed to addValue. At equal position 2 the
    // first set's a comes before the second set's y, giving x, a, y.
    Object a = "a", b = "b", x = "x", y = "y";
    ResultSet s1 = new ResultSet();
    s1.addValue(a, 2);
    ResultSet s2 = new ResultSet();
    s2.addValue(x, 1);
    s2.addValue(y, 2);
    ResultSet r = ResultSet.mergeRemoveDups(s1, s2, false);
    assertArrayEquals(new Object[] {x, a, y}, new Object[] {r.getValue(0), r.getValue(1), r.getValue(2)});

    s1 = new ResultSet();
    s1.addValue(a, 1);
    s1.addValue(b, 1);
    s2 = new ResultSet();
    // a is in both sets at position 1, so it appears once and the merged size is 3.
    s2.addValue(a, 1);
    s2.addValue(y, 2);
    r = ResultSet.mergeRemoveDups(s1, s2, false);
    assertEquals(3, r.getSize());
    assertArrayEquals(new Object[] {a, b, y}, new Object[] {r.getValue(0), r.getValue(1), r.getValue(2)});
  }
}
