/*
 * Checks that RangedNormalizer applies compatibility mapping only to the ranges or named classes
 * it is given, while canonical composition or decomposition still follows the chosen mode. It also
 * walks text with CompositionCharacterIterator to find compatibility characters, and exercises
 * undo and position tracking in NormalizedContent.
 */
package com.wm.g11n.util;

import static org.junit.Assert.assertEquals;

import com.wm.g11n.ui.NormalizedContent;

import java.text.CharacterIterator;

import javax.swing.text.Position;

import org.junit.Test;

public class RangedNormalizerTest {
  @Test
  public void normalizesOnlyTheChosenRanges() {
    RangedNormalizer circled = new RangedNormalizer();
    circled.setMode(RangedNormalizer.NFC);
    circled.addCompatClassByName("circle");
    // the circled digit is chosen, the parenthesized one (next after the circle range) and the
    // fullwidth letter are not; e + acute composes
    assertEquals("1\u2474\uff21\u00e9", circled.normalize("\u2460\u2474\uff21e\u0301"));

    RangedNormalizer wide = new RangedNormalizer();
    wide.setMode(RangedNormalizer.NFD);
    // Only the fullwidth block is chosen. "Ａ" maps to "A", "é" is still decomposed to "e" plus
    // U+0301 because NFD applies to all text, and digit folding turns the Arabic-Indic three into
    // "3".
    wide.addRange('\uff01', '\uff5e');
    wide.setFoldDigits(true);
    assertEquals("Ae\u03013", wide.normalize("\uff21\u00e9\u0663"));
  }

  @Test
  public void iteratorStopsAtCompatibilityCharacters() {
    CompositionCharacterIterator it = new CompositionCharacterIterator("ab\u2460c\u00bd");
    StringBuffer seen = new StringBuffer();
    // getIndex is the string offset of each stop: "①" sits at 2 and "½" at 4.
    // getCurrentCompatClass is one-based here, since the test subtracts 1 before asking for the
    // class name.
    for (char c = it.firstCompat(); c != CharacterIterator.DONE; c = it.nextCompat())
      seen.append(it.getIndex()).append(it.getClassType(it.getCurrentCompatClass() - 1)).append(' ');
    assertEquals("2circle 4fraction ", seen.toString());
  }

  @Test
  public void compatSequenceHoldsTheCharacterAndItsMarks() {
    CompositionCharacterIterator it = new CompositionCharacterIterator("a\u2460\u031fb");
    // The sequence is the compatibility character plus the combining mark after it, and not the
    // following "b". Once no compatibility character is left, the next call gives null.
    assertEquals("\u2460\u031f", it.nextCompatSequence());
    assertEquals(null, it.nextCompatSequence());
  }

  @Test
  public void eachInstanceKeepsItsOwnSetAndMode() {
    RangedNormalizer first = new RangedNormalizer();
    first.addRange('\uff01', '\uff5e');
    RangedNormalizer second = new RangedNormalizer();
    // Setting NFD on the second instance must not change the first. The first instance leaves "é"
    // composed and the mathematical bold "A", a surrogate pair outside its range, as it was.
    second.setMode(RangedNormalizer.NFD);
    assertEquals("A\u00e9\ud835\udc00", first.normalize("\uff21\u00e9\ud835\udc00"));
  }

  @Test
  public void normalizedContentUndoesAnInsertAndKeepsPositionsAtARemoval() throws Exception {
    NormalizedContent content = new NormalizedContent();
    // Undoing the only insert brings the content back to its single "\n", which getString shows
    // even when the content is otherwise empty.
    content.insertString(0, "xy").undo();
    assertEquals("\n", content.getString(0, content.length()));
    content.insertString(0, "abcdef");
    Position p = content.createPosition(4);
    // Removing 3 characters from offset 2 deletes offsets 2–4. A position at 4 lies inside the
    // removed span, so it collapses to the start of the removal at 2.
    content.remove(2, 3);
    assertEquals(2, p.getOffset());
  }
}
