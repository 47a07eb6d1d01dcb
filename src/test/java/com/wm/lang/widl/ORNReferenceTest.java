/*
 * Exercises the object reference syntax: parsing through ORNObjectRef.main, reading strings,
 * string arrays and nodes from a small document, building an absolute reference back from a node,
 * and filtering by an attribute pattern. References start at doc and use zero-based subscripts, so
 * item[1] is the second item.
 */
package com.wm.lang.widl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xql.TreeExpression;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ORNReferenceTest {

  @Test
  public void mainPrintsTheParsedReference() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      // Output is split into lines, so each call to main must print one line; the second call
      // passes an extra argument, and its line must report a different type.
      ORNObjectRef.main(new String[] { "doc.a[0].b" });
      ORNObjectRef.main(new String[] { "doc.x", "text" });
    } finally {
      System.setOut(out);
    }
    String[] lines = buf.toString().split("\\r?\\n");
    assertTrue(lines[0], lines[0].startsWith("<<ORNObjectRef: type=0") && lines[0].indexOf("{a},1,[0, null]") > 0);
    assertTrue(lines[1], lines[1].startsWith("<<ORNObjectRef: type=1"));
    try {
      // A missing close bracket is expected to make main throw WattReferenceException instead of
      // printing.
      ORNObjectRef.main(new String[] { "doc.a[0" });
      fail("no close bracket");
    } catch (WattReferenceException expected) {
      assertTrue(expected.getMessage().indexOf("No close bracket") > 0);
    }
  }

  @Test
  public void evaluatesAndBuildsReferences() throws Exception {
    Document doc = new Document("<shop><item id=\"1\">apple</item><item id=\"2\">pear</item></shop>", null, null, false, true);
    // doc.item reaches the items although they sit under shop; text gives the element content and
    // a name such as id gives the attribute value.
    assertEquals("pear", new ORNReference("doc.item[1].text").getString(doc));
    assertEquals("1", new ORNReference("doc.item[0].id").getString(doc));
    // An empty subscript takes every match, in document order.
    assertArrayEquals(new String[] { "apple", "pear" }, new ORNReference("doc.item[].text").getStringArray(doc));

    Node pear = new ORNReference("doc.item[1]").getNode(doc);
    // The absolute form names every step from the root, shop[0] included, and ends in .text, and
    // it must read back the same string.
    String ref = ORNReference.getAbsoluteObjectRef(doc, pear, null, true);
    assertEquals("doc.shop[0].item[1].text", ref);
    assertEquals("pear", new ORNReference(ref).getString(doc));
    // TreeExpression builds the same kind of path from the node's position, naming the attribute
    // instead, and that path must read back 2.
    assertEquals("doc.shop[0].item[1].id", TreeExpression.generateQueryString("WQL", doc, pear.getPosition(), "id", false, null));
    assertEquals("2", new ORNReference("doc.shop[0].item[1].id").getString(doc));
  }

  @Test
  public void regexAttributeSubscriptKeepsTheElementName() throws Exception {
    Document doc = new Document("<shop><item id=\"a1\">apple</item><other id=\"a2\">nut</other><item id=\"a3\">pear</item></shop>", null, null, false, true);
    // The pattern /a/ matches all three id values, yet other must be skipped, so the element name
    // item still applies alongside the attribute filter.
    assertArrayEquals(new String[] { "apple", "pear" }, new ORNReference("doc.item(id=/a/).text").getStringArray(doc));
  }
}
