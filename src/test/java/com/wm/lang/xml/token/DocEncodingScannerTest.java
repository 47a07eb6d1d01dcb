/*
 * Tests EncUtil.getDocEncoding on XML text, where only the declaration at the very start may name
 * an encoding, and on HTML text, where the charset comes from a META tag inside head. It also
 * checks that BurstBlockInputBuffer keeps returning -1 at end of input and that write copies from
 * the given offset.
 */
package com.wm.lang.xml.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wm.util.EncUtil;

import java.io.StringReader;

import org.junit.Test;

public class DocEncodingScannerTest {
  /**
   * The boolean selects the scan mode: true reads the text as XML, false as HTML.
   */
  static String xml(String s) { return EncUtil.getDocEncoding(s.toCharArray(), true); }
  static String html(String s) { return EncUtil.getDocEncoding(s.toCharArray(), false); }

  @Test
  public void xmlDeclarationNamesEncoding() {
    assertEquals("Shift_JIS", xml("\ufeff<?xml version = \"1.0\"  encoding = 'Shift_JIS' ?><a/>"));
    // An encoding attribute on an element is not a declaration, so the result is null.
    assertNull(xml("<?xml version=\"1.0\"?><a encoding=\"x\"/>"));
    // xml-stylesheet is a different processing instruction from the declaration.
    assertNull(xml("<?xml-stylesheet encoding=\"x\"?><a/>"));
    // An xml processing instruction that does not open the document is ignored.
    assertNull(xml("<a><?xml encoding=\"x\"?></a>"));
  }

  @Test
  public void htmlMetaNamesCharset() {
    assertEquals("EUC-JP", html("<html><head><META http-equiv='Content-Type' content='text/html; charset=EUC-JP'></head>"));
    assertEquals("utf-8", html("<html><head><meta charset=\"utf-8\"/></head>"));
    // A meta charset in body, after head has closed, does not count.
    assertNull(html("<html><head><meta name=\"x\"></head><body><meta charset=\"late\"></body>"));
  }

  @Test
  public void burstBufferStaysAtEndOfEmptySourceAndWritesFromOffset() throws Exception {
    BurstBlockInputBuffer b = new BurstBlockInputBuffer(new StringReader(""));
    assertEquals(-1, b.getNext());
    assertEquals(-1, b.getNext());
    BurstBlockInputBuffer w = new BurstBlockInputBuffer(new StringReader(""));
    // Offset 1, count 1 copies only 'b'.
    w.write(new char[] {'a', 'b'}, 1, 1);
    assertEquals("b", w.getString(0, 1));
  }
}
