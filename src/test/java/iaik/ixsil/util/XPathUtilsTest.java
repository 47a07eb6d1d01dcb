/*
 * Loads IXSIL settings from copies in a temporary folder, then parses one namespace-aware document
 * and runs XPathUtils selections against it. The document holds a ds:Signature with a Reference,
 * two item elements, and an element in namespace urn:p. The tests cover the here() function, whose
 * nodes are passed as the last argument, and prefix lists given as prefix and namespace pairs.
 * They also cover boolean conversion and the exceptions thrown when the result is not exactly one
 * element or the expression is missing or malformed.
 */
package iaik.ixsil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.XPathUtilsException;
import iaik.ixsil.init.IXSILInit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** XPath with here() over a DOM document, after IXSILInit has read the shipped settings. */
public class XPathUtilsTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Parsed once in init and only read by the tests.
   */
  private static Document doc;

  @BeforeClass
  public static void init() throws Exception {
    String[] files = { "init.properties", "algorithms.properties", "keymanager.properties" };
    for (int i = 0; i < files.length; i++) {
      try (InputStream in = IXSILInit.class.getResourceAsStream(files[i])) {
        Files.copy(in, new File(tmp.getRoot(), files[i]).toPath());
      }
    }
    IXSILInit.init(new File(tmp.getRoot(), "init.properties"));
    String xml = "<root xmlns:ds='http://www.w3.org/2000/09/xmldsig#'>"
        + "<ds:Signature Id='s1'><ds:SignedInfo><ds:Reference URI=''/></ds:SignedInfo></ds:Signature>"
        + "<item id='a'>1</item><item>2</item><p:extra xmlns:p='urn:p'/></root>";
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  @Test
  public void selectsWithHereAndPrefixes() throws Exception {
    Element root = doc.getDocumentElement();
    NodeList here = root.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
    // here() yields the Reference passed in, and its nearest Signature ancestor is s1. The ds
    // prefix is declared on root, the context node, and no prefix list is given.
    NodeList sig = XPathUtils.selectNodeSet(doc, "here()/ancestor::ds:Signature[1]", root, null, here);
    assertEquals(1, sig.getLength());
    assertEquals("s1", ((Element) sig.item(0)).getAttribute("Id"));

    // The list "q urn:p" binds q to urn:p, so the element declared with prefix p matches by
    // namespace, not by prefix.
    Element extra = XPathUtils.selectElement(doc, "//q:extra", root, "q urn:p", null);
    assertEquals("urn:p", extra.getNamespaceURI());

    assertTrue(XPathUtils.selectBoolean(doc, "count(//item) = 2", root, null, null));
    // An empty node set converts to false.
    assertFalse(XPathUtils.selectBoolean(doc, "//missing", root, null, null));
    // With no here() nodes supplied, count(here()) is 0.
    assertFalse(XPathUtils.selectBoolean(root, "count(here()) > 0", root, null, null));
  }

  @Test
  public void reportsResultsOfTheWrongKind() throws Exception {
    Element root = doc.getDocumentElement();
    // The expected messages are as follows. Two matching elements give .04 with the count 2, an
    // attribute gives .05, and a number gives .02. A prefix list holding a prefix but no namespace
    // gives .01, and so does an unclosed predicate.
    String[][] cases = { { "//item", "XPathUtils.04 (2)" }, { "//item/@id", "XPathUtils.05" },
        { "count(//item)", "XPathUtils.02" }, { "//item", "XPathUtils.01", "odd prefix list" },
        { "//ds:Signature[", "XPathUtils.01" } };
    for (int i = 0; i < cases.length; i++) {
      try {
        // Only the case carrying a third entry passes the one-word prefix list q.
        XPathUtils.selectElement(doc, cases[i][0], root, cases[i].length > 2 ? "q" : null, null);
        fail(cases[i][0] + " gave an element");
      } catch (XPathUtilsException e) {
        assertEquals(cases[i][0], cases[i][1], e.getMessage());
      }
    }
    try {
      XPathUtils.selectNodeSet(doc, null, root, null, null);
      fail("no expression accepted");
    } catch (IXSILIllegalArgumentException e) {
      assertEquals("IXSILIllegalArgument.01 (xPathExpr)", e.getMessage());
    }
  }
}
