/*
 * Limits the document to text made only of decimal digits, accepting or rejecting each insert as a
 * whole. Text marked as composed by an input method is inserted without the check, so digits can
 * be composed and committed. The foldDigits flag is only stored and returned.
 */
package com.wm.g11n.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;

public class IntTextDocument extends PlainDocument {
  private boolean foldDigits = false;

  public IntTextDocument() {
  }

  public boolean getFoldDigits() {
    return foldDigits;
  }

  public void insertString(int offset, String strToInsert, AttributeSet a)
      throws BadLocationException {
    boolean okay = true;
    try {
      // composed (input method) text is passed through unchecked
      if (a.isDefined(StyleConstants.ComposedTextAttribute)) {
        super.insertString(offset, strToInsert, a);
        return;
      }
    } catch (NullPointerException e) {
    }
    if (strToInsert == null) {
      return;
    }
    for (int i = 0; i < strToInsert.length(); i ++) {
      // Character.digit accepts any Unicode decimal digit, such as Arabic-Indic digits; one
      // non-digit, as in "12a", rejects the whole string.
      if (Character.digit(strToInsert.charAt(i), 10) < 0) {
        okay = false;
      }
    }    
    if (okay) {
      super.insertString(offset, strToInsert, a);
    }
  }

  public void setFoldDigits(boolean foldDigits) {
    this.foldDigits = foldDigits;
  }
}
