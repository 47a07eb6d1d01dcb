/*
 * Checks LineWrappedDocument, whose root element's children are rows. Row offsets must stay
 * contiguous after a removal, and getParagraphElement must return the row holding an offset. Soft
 * wrapping must fit a pixel width taken from a 12-point monospaced font, with and without forced
 * cuts of too-wide words, composed text included. The helpers offsets and rows turn the root's
 * children into start-end pairs or bracketed text for comparison.
 */
package com.wm.g11n.text;

import static org.junit.Assert.assertEquals;

import java.awt.Font;
import java.awt.FontMetrics;
import java.text.AttributedString;

import javax.swing.JPanel;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Test;

public class LineWrappedDocumentTest {
  @Test
  public void rowsAfterARemovalKeepTheirPlaces() throws Exception {
    LineWrappedDocument doc = new LineWrappedDocument();
    doc.insertString(0, "ab\ncd\nef\n", null);
    doc.remove(1, 1);
    // Removing "b" leaves "a\ncd\nef\n" plus the document's own final newline, 9 characters. That
    // gives rows 0-2, 2-5, 5-8 and 8-9.
    assertEquals("0-2 2-5 5-8 8-9 ", offsets(doc.getDefaultRootElement()));
  }

  @Test
  public void paragraphIsTheOneHoldingTheOffset() throws Exception {
    LineWrappedDocument doc = new LineWrappedDocument();
    doc.insertString(0, "ab\ncd\nef", null);
    Element p = doc.getParagraphElement(4);
    // Offset 4 is 'd' in "cd\n", so the row is 3-6. Offset 7 is 'f', whose row ends at 9 with the
    // final newline.
    assertEquals("3-6", p.getStartOffset() + "-" + p.getEndOffset());
    p = doc.getParagraphElement(0);
    assertEquals("0-3", p.getStartOffset() + "-" + p.getEndOffset());
    p = doc.getParagraphElement(7);
    assertEquals("6-9", p.getStartOffset() + "-" + p.getEndOffset());
  }

  /** A document wrapping at the width of four m's of a 12-point monospaced font, plus extraPixels. */
  private static LineWrappedDocument wrapped(int extraPixels, boolean forced) {
    FontMetrics fm = new JPanel().getFontMetrics(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    LineWrappedDocument doc = new LineWrappedDocument();
    // The width is in pixels: four 'm' widths plus extraPixels. An extra pixel makes exactly four
    // characters fit.
    doc.setWrappingParams(4 * fm.charWidth('m') + extraPixels, fm, forced);
    return doc;
  }

  /** The start and end offsets of the element's children, as "start-end " pairs. */
  private static String offsets(Element parent) {
    StringBuffer offsets = new StringBuffer();
    for (int i = 0; i < parent.getElementCount(); i++)
      offsets.append(parent.getElement(i).getStartOffset()).append('-').append(parent.getElement(i).getEndOffset()).append(' ');
    return offsets.toString();
  }

  private static String rows(LineWrappedDocument doc) throws Exception {
    Element root = doc.getDefaultRootElement();
    StringBuffer rows = new StringBuffer();
    for (int i = 0; i < root.getElementCount(); i++) {
      Element e = root.getElement(i);
      // Each row's text is taken from its offsets, so the last row shows the document's final
      // newline.
      rows.append('[').append(doc.getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset())).append(']');
    }
    return rows.toString();
  }

  @Test
  public void aWordWiderThanTheWidthGetsNoEmptyRowBeforeIt() throws Exception {
    LineWrappedDocument doc = wrapped(0, false);
    doc.insertString(0, "abcdefgh ij", null);
    // "abcdefgh " is wider than four characters but stays as one row, with no empty row before it.
    assertEquals("[abcdefgh ][ij\n]", rows(doc));
  }

  @Test
  public void theRowAfterAHardNewlineWrapsWithinTheWidth() throws Exception {
    LineWrappedDocument doc = wrapped(0, false);
    doc.insertString(0, "a\nb cd ef gh", null);
    // "b cd" would be four characters plus a trailing space, so each word gets its own row.
    // Removing 'a' leaves the hard newline as a row of its own.
    assertEquals("[a\n][b ][cd ][ef ][gh\n]", rows(doc));
    doc.remove(0, 1);
    assertEquals("[\n][b ][cd ][ef ][gh\n]", rows(doc));
  }

  @Test
  public void typingALongWordWithForcedCutsStaysInsideTheText() throws Exception {
    LineWrappedDocument doc = wrapped(1, true);
    String word = "abcdefghij";
    // Inserting one character at a time makes the document rewrap after each insert, with forced
    // cuts.
    for (int i = 0; i < word.length(); i++)
      doc.insertString(i, word.substring(i, i + 1), null);
    assertEquals("[abcd][efgh][ij\n]", rows(doc));
  }

  @Test
  public void aForcedCutKeepsTheRowWithinTheWidth() throws Exception {
    LineWrappedDocument doc = wrapped(1, true);
    doc.insertString(0, "ab abcdefghij", null);
    // "ab " fits on a row. The long word is then cut every four characters.
    assertEquals("[ab ][abcd][efgh][ij\n]", rows(doc));
  }

  @Test
  public void composedTextWiderThanTheWidthStaysInsideItsRow() throws Exception {
    LineWrappedDocument doc = wrapped(0, true);
    doc.insertString(0, "xy ", null);
    SimpleAttributeSet composed = new SimpleAttributeSet();
    composed.addAttribute(StyleConstants.ComposedTextAttribute, new AttributedString("abcdefghij"));
    doc.insertString(3, "abcdefghij", composed);
    // Element 1 is the row after "xy ", and its child runs 3-7. The ten composed characters are
    // cut to four on that row.
    assertEquals("3-7 ", offsets(doc.getDefaultRootElement().getElement(1)));
  }
}
