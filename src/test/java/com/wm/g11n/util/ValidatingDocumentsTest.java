/*
 * Checks that ValidatingTextDocument filters characters as they are inserted, according to
 * per-instance character sets with an action for each. It also checks that those sets survive a
 * store and load through a properties file, and that IntTextDocument accepts digits only.
 */
package com.wm.g11n.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.swing.text.PlainDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidatingDocumentsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void filtersInsertedTextAndKeepsItsSetsThroughAFile() throws Exception {
    ValidatingTextDocument doc = new ValidatingTextDocument(5);
    doc.addChar('x', ValidatingTextDocument.REJECT_CHAR);
    doc.addRange('0', '9', ValidatingTextDocument.IGNORE_CHAR);
    doc.addChar('\uff21', ValidatingTextDocument.NORMALIZE_CHAR);
    // "x" is rejected, "1" falls in the ignored digit range, and "Ａ" is normalized to "A", which
    // leaves "aAyzw".
    doc.insertString(0, "ax1\uff21yzw", null);
    assertEquals("aAyzw", doc.getText(0, doc.getLength()));

    File sets = tmp.newFile("sets.properties");
    doc.storeSetsToProperties(sets);
    ValidatingTextDocument loaded = new ValidatingTextDocument();
    loaded.loadSetsFromProperties(sets);
    // The loaded document has none of the original setup calls, so dropping "x" and the digits 0–9
    // while keeping "w", "y", "z" and ":" shows that the sets were restored from the file.
    loaded.insertString(0, "wxyz0189:", null);
    assertEquals("wyz:", loaded.getText(0, loaded.getLength()));

    PlainDocument digits = new IntTextDocument();
    digits.insertString(0, "12", null);
    // "3a" is refused as a whole because of the "a", not trimmed to "3". The text stays "12".
    digits.insertString(2, "3a", null);
    assertEquals("12", digits.getText(0, digits.getLength()));
  }

  @Test
  public void eachDocumentKeepsItsOwnSets() throws Exception {
    ValidatingTextDocument first = new ValidatingTextDocument();
    first.addChar('x', ValidatingTextDocument.REJECT_CHAR);
    // Building a second document must not reset or share the first document's sets.
    new ValidatingTextDocument();
    first.insertString(0, "axb", null);
    assertEquals("ab", first.getText(0, first.getLength()));
  }
}
