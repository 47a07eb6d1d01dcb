/*
 * Keeps a Date value next to the editable text and moves data between them in both directions.
 * performFormat rebuilds the whole text from the value, using the document's locale and the
 * show-time flag to choose the pattern. validateDocument parses the text back into the value and
 * then reformats it. Because getValue validates first, reading the value can change both the value
 * and the text.
 */
package com.wm.g11n.util;

import com.wm.g11n.text.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DateDocument extends PlainDocument {

  private Date value;
  private Locale documentLocale;
  private boolean documentShowsTime;
  
  /**
   * Constructs a DateDocument for a given Locale
   *
   * @param localeToUse  reference Locale, or null for the default Locale
   */
  
  public DateDocument(Locale localeToUse) {
    if (localeToUse == null)
      localeToUse = Locale.getDefault();
    // Only the language, country and variant are copied into the new Locale, so any other parts of
    // the given locale are not kept.
    documentLocale = new Locale(localeToUse.getLanguage(),
      localeToUse.getCountry(), localeToUse.getVariant());
    // The text stays empty for now; validateDocument fills it from this value the first time the
    // document is read while still empty.
    value = new Date();  // current date
    documentShowsTime = false;
  }
  
  /**
   * Constructs a DateDocument for a given Locale and 
   * possibly show dates with a time part as well.
   *
   * @param localeToUse  reference Locale, or null for the default Locale
   * @param showTime     boolean indicating whether or not to show the time
   */
  
  public DateDocument(Locale localeToUse, boolean showTime) {
    this(localeToUse);
    // The flag is set after the one-argument constructor has run, and no text is formatted here.
    documentShowsTime = showTime;
  }

  public boolean getDocumentShowsTime() {
    return (documentShowsTime);
  }
  
  public Locale getLocale() {
    return (documentLocale);
  }

  public Date getValue() {
    // Validation runs before the return, so text that no longer parses yields null instead of an
    // earlier date.
    validateDocument();
    return (value);  
  }
  
  protected void performFormat() {
    try {
      // With no value, the text the user typed is left in place rather than cleared.
      if (value == null) 
        return;
      // The old text is removed and the formatted string is inserted at offset 0, so the document
      // holds exactly one formatted date.
      remove(0, getLength());
      AttributeSet attrs = getAttributeContext().getEmptySet();
      insertString(0, DateUtils.getLocalizedStringUsingPattern
        (value, documentLocale, DateUtils.calculateDatePattern
          (documentLocale, documentShowsTime)), attrs);
    } catch (BadLocationException ble) {
      // Swing's AbstractDocument throws IllegalStateException when a document is changed during
      // its own change notification; in that case the text is left unchanged.
      ble.printStackTrace();
    } catch (IllegalStateException ise) {
      //ignore
    }
  }
  
  public void setDocumentShowsTime(boolean showTime) {
    documentShowsTime = showTime;
    performFormat();
  }
  
  public void setLocale(Locale localeToUse) {
    // A null locale becomes the empty-language locale here, while the constructor maps null to the
    // default locale.
    if (localeToUse == null)
      localeToUse = new Locale("", "");
    documentLocale = (Locale) localeToUse.clone();
    if (value != null) {
      performFormat();
    }
  }
  
  public void setValue(Date date) {
    // Clearing the value does not reformat, so the old text stays visible.
    if (date == null) {
      value = null;
      return;
    }
    value = new Date(date.getTime());
    performFormat();
  }

  public void validateDocument() {
    Date parsedValue = null;
    int len = getLength();

    // Empty text with a value counts as "not yet shown", so the value is kept and formatted
    // instead of being cleared.
    if (len == 0 && value != null) {
      performFormat();
      return;
    }

    String text;
    try {
      text = getText(0, len);
    } catch (BadLocationException ble) {
      value = null;
      return;
    }
    
    if (documentShowsTime) {
      try {
        parsedValue = DateUtils.getDateTimeFromString(text, documentLocale);
      } catch (ParseException pe) {
        parsedValue = null;
      }
    } else {
      try {
        parsedValue = DateUtils.getDateFromString(text, documentLocale);
      } catch (ParseException pe) {
        parsedValue = null;
      }
    }
    
    // Example: the text "abc" fails to parse with len 3, so value becomes null, and performFormat
    // then returns early and leaves "abc" visible. Text that parses to the current date keeps
    // value as it is.
    if (parsedValue != null && value == null) {
      value = new Date(parsedValue.getTime());
    } else if (parsedValue != null && 
               parsedValue.compareTo(value) != 0) {
      value = new Date(parsedValue.getTime());
    } else if (parsedValue == null && len > 0) {
      value = null;
    }

    performFormat();      
  }
  
}
