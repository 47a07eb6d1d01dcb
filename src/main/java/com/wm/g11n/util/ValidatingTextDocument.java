package com.wm.g11n.util;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.UnicodeSet;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;

/**
 * Plain text document that filters each insertion through three character sets (normalize, ignore,
 * reject) and, unless maxLength is 255, limits the document length.
 */
public class ValidatingTextDocument extends PlainDocument {

  int maxLength = 255; // max chars allowed
  /**
   * The normalizer and the three sets belong to each instance. The normalizer's text, mode and
   * index are overwritten on each insertion.
   */
  private Normalizer normalizer = new Normalizer(new String(" "),
      Normalizer.NONE, 0);

  private UnicodeSet normalizeChars; // chars to be normalized

  private UnicodeSet ignoreChars; // stands for ignore these chars

  private UnicodeSet rejectChars; // stands for to be rejected chars

  /**
   * Each method matches one flag exactly. A combined or unknown value changes nothing, except in
   * copyInverseSet, which throws.
   */
  public static final int NORMALIZE_CHAR = 0x01; // flag for normalizeChars set

  public static final int REJECT_CHAR = 0x02; // flag for rejectChars set

  public static final int IGNORE_CHAR = 0x04; // flag for ignoreChars set

  public ValidatingTextDocument() {
    super();
    initializeSets();
  }

  public ValidatingTextDocument(int maxLength) {
    super();
    this.maxLength = maxLength;
    initializeSets();
  }

  /**
   * Add a character to either normalize, ignore or reject based on set value.
   */
  public void addChar(char character, int set) {
    switch (set) {
    case NORMALIZE_CHAR:
      normalizeChars.add(character);
      normalizeChars.compact();
      break;
    case REJECT_CHAR:
      rejectChars.add(character);
      rejectChars.compact();
      break;
    case IGNORE_CHAR:
      ignoreChars.add(character);
      ignoreChars.compact();
      break;
    }
  }

  /**
   * Add an entire category to either normalize, ignore or reject based on set
   * value.
   */
  public void addCharacterCategory(int category, int set) {
    // Scans code units 0 through 65533 only. 0xFFFE, 0xFFFF and supplementary code points are
    // never added.
    for (int counter = 0; counter < 65534; counter++) {
      if (UCharacter.getType(counter) == category) {
        switch (set) {
        case NORMALIZE_CHAR:
          normalizeChars.add((char) counter);
          break;
        case REJECT_CHAR:
          rejectChars.add((char) counter);
          break;
        case IGNORE_CHAR:
          ignoreChars.add((char) counter);
          break;
        }
      }
    }
    // All three sets are compacted, whichever one was changed.
    normalizeChars.compact();
    rejectChars.compact();
    ignoreChars.compact();
  }

  /**
   * Add a range to either normalize, ignore or reject based on set value.
   */
  public void addRange(char lower, char upper, int set) {
    // A reversed range is ignored without error.
    if (lower <= upper) {
      switch (set) {
      case NORMALIZE_CHAR:
        normalizeChars.add(lower, upper);
        break;
      case REJECT_CHAR:
        rejectChars.add(lower, upper);
        break;
      case IGNORE_CHAR:
        ignoreChars.add(lower, upper);
        break;
      }
    }
  }

  /**
   * Add a unicode block to one of the categories of the UnicodeSet
   */
  public void addUnicodeBlock(Character.UnicodeBlock block, int set) {
    boolean blockBegun = false;

    // Starts at 0x0001 and returns at the first code unit past the matching run, so only one
    // contiguous run is added.
    for (int counter = 0x0001; counter < 65534; counter++) {
      if (Character.UnicodeBlock.of((char) counter) == block) {
        blockBegun = true;
        addChar((char) counter, set);
      }
      else {
        if (blockBegun == true)
          return;
      }
    }
  }

  /**
   * Set the complement of a given set. Be careful of 0xFFFF!!
   */
  public void complementSet(int set) {
    switch (set) {
    case NORMALIZE_CHAR:
      // UnicodeSet.complement works over all code points, so the result includes 0xFFFF and
      // supplementary code points, unlike copyInverseSet.
      normalizeChars.complement();
      break;
    case REJECT_CHAR:
      rejectChars.complement();
      break;
    case IGNORE_CHAR:
      ignoreChars.complement();
      break;
    }
  }

  /**
   * 
   * Creates the complement of the source set, then saves it to the target set
   * 
   */
  public void copyInverseSet(int sourceSet, int targetSet) {

    UnicodeSet inverseSet = new UnicodeSet();
    UnicodeSet sourceSetUnicodeSet;

    // An unknown source throws before anything changes. An unknown target throws after the inverse
    // is built, which also leaves the sets as they were.
    if (sourceSet == REJECT_CHAR)
      sourceSetUnicodeSet = rejectChars;
    else if (sourceSet == IGNORE_CHAR)
      sourceSetUnicodeSet = ignoreChars;
    else if (sourceSet == NORMALIZE_CHAR)
      sourceSetUnicodeSet = normalizeChars;
    else {
      throw new IllegalArgumentException();
    }

    // Only code units 0 through 65533 are tested, so the inverse never holds 0xFFFE, 0xFFFF or
    // supplementary code points.
    for (int counter = 0; counter < 65534; counter++) {
      if (!sourceSetUnicodeSet.contains((char) counter)) {
        inverseSet.add((char) counter);
      }
    }

    switch (targetSet) {
    case NORMALIZE_CHAR:
      // The field gets a new set object; the old object is not modified.
      normalizeChars = inverseSet;
      break;
    case REJECT_CHAR:
      rejectChars = inverseSet;
      break;
    case IGNORE_CHAR:
      ignoreChars = inverseSet;
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  /**
   * Lists the points where membership flips, as decimal code units each followed by "|". A set of
   * 65 through 90 gives "65|91|". A set running up to 65534 is closed with 65535. An unknown set
   * value gives an empty string.
   */
  public String enumerateSet(int set) {

    int previousState = 0;
    int state = 0;

    StringBuffer printSet = new StringBuffer();

    for (int counter = 0; counter < 65535; counter++) {
      switch (set) {
      case NORMALIZE_CHAR:
        if (normalizeChars.contains((char) counter))
          state = 1;
        else
          state = 0;
        break;
      case REJECT_CHAR:
        if (rejectChars.contains((char) counter))
          state = 1;
        else
          state = 0;
        break;
      case IGNORE_CHAR:
        if (ignoreChars.contains((char) counter))
          state = 1;
        else
          state = 0;
        break;
      }

      if (previousState != state) {
        previousState = state;
        printSet.append(counter);
        printSet.append("|");
      }
    }
    if (previousState == 1) {
      printSet.append(65535);
      printSet.append("|");
    }

    return (printSet.toString());
  }

  /*
   * Return a fixed string with the characters inserted that are allowed, and
   * normalized where non-canonical in NFKC, otherwise ignore characters.
   */
  private String fixString(String input) {

    // In NONE mode the normalizer walks the raw input one character at a time. NFKC is switched on
    // only around characters in normalizeChars.
    normalizer.setText(input);
    normalizer.setMode(Normalizer.NONE);
    StringBuffer output = new StringBuffer();

    char next = (char) normalizer.first();

    // The iterator's end value becomes 0xFFFF after the cast to char, so a literal U+FFFF in the
    // input also ends the scan.
    while (next != 0xFFFF) {
      // Ignore and reject characters are both dropped here, and membership in either wins over
      // normalizeChars.
      if ((ignoreChars.contains(next)) || (rejectChars.contains(next))) {
        ; // skip both ignore and reject characters
      }
      else if (normalizeChars.contains(next)) {
        // Finds the character after this one, then copies NFKC output from this index until
        // that character turns up. next() returns the character at the index and moves past it,
        // so getIndex() is already one past this character, and the index is set to stopIndex so
        // the next() below reads the character after the normalized one.
        int startIndex = normalizer.getIndex() - 1;
        int stopIndex = startIndex + 1;
        normalizer.setMode(Normalizer.NFKC);
        char stopChar = (char) normalizer.setIndex(stopIndex);
        next = (char) normalizer.setIndex(startIndex);
        while ((next != stopChar) && (next != 0xFFFF)) {
          output.append(next);
          normalizer.next();
          next = (char) normalizer.current();
        }
        normalizer.setMode(Normalizer.NONE);
        normalizer.setIndex(stopIndex);
      }
      else {
        output.append(next);
      }
      next = (char) normalizer.next();
    }

    return output.toString();

  }

  /**
   * Initialize all Unicode sets as empty, not including 0xFFFF
   */
  private void initializeSets() {
    normalizeChars = new UnicodeSet();
    ignoreChars = new UnicodeSet();
    rejectChars = new UnicodeSet();
  }

  /**
   * Override insertString method of PlainDocument class to add fixString() call
   * to check each character as it is inserted
   */
  public void insertString(int offset, String input, AttributeSet attributes)
      throws BadLocationException {

    // get the current length of the text
    int length = getLength();
    getText(0, length);

    // See if we are doing composition. If so do not fix the string.
    try {
      // Text still being composed by an input method goes in unfiltered. Null attributes throw
      // NullPointerException here, which is caught so the input falls through to filtering.
      if (attributes.isDefined(StyleConstants.ComposedTextAttribute)) {
        super.insertString(offset, input, attributes);
        return;
      }
    }
    catch (NullPointerException e) {
    }

    // Now fix the string
    String fixedInput = fixString(input);

    // If maxLength == 255 then we don't need validation for length or beeping!
    if (maxLength == 255) {
      super.insertString(offset, fixedInput, attributes);
    }
    else {
      // Lengths are measured before insertion and after filtering, so a full document beeps and
      // drops the input entirely.
      if (length >= maxLength) {
        Toolkit.getDefaultToolkit().beep();
      }
      else if ((length + fixedInput.length()) > maxLength
          && fixedInput.length() > 1) { // handle copy with > 1 character causing string length > maxLength. Insert partial string and beep
        // Keeps only what fits. With maxLength 10, length 7 and fixed input "abcde", "abc" is
        // inserted, then a beep.
        super.insertString(offset, fixedInput
            .substring(0, maxLength - length), attributes);
        Toolkit.getDefaultToolkit().beep();
      }
      else if ((length + fixedInput.length()) > maxLength) {
        Toolkit.getDefaultToolkit().beep(); // unlikely to be reached
      }
      else {
        super.insertString(offset, fixedInput, attributes);
      }
    }
  }

  /**
   * Load the normalize, ignore and reject sets from a property file
   * 
   * normalize = list of character numbers separated by | to normalize
   * 
   * ignore = list of character numbers to ignore. be careful of 65535
   * 
   * reject = list of character numbers separated by | to reject
   * 
   */
  public void loadSetsFromProperties(File inputFile) {

    try {

      FileInputStream inputFileStream = new FileInputStream(inputFile);
      Properties p = new Properties();

      try {
        p.load(inputFileStream);
      }
      finally {
        inputFileStream.close();
      }

      String normalizeSet = p.getProperty("normalize");
      String rejectSet = p.getProperty("reject");
      String ignoreSet = p.getProperty("ignore");

      // A missing key passes null to restoreSet, and the resulting exception propagates after any
      // earlier sets were replaced.
      restoreSet(normalizeSet, ValidatingTextDocument.NORMALIZE_CHAR);
      restoreSet(rejectSet, ValidatingTextDocument.REJECT_CHAR);
      restoreSet(ignoreSet, ValidatingTextDocument.IGNORE_CHAR);

    }
    catch (FileNotFoundException fnfEx) {

      // File and read errors are only printed, and the sets keep their previous contents.
      fnfEx.printStackTrace();
    }
    catch (IOException ioEx) {

      ioEx.printStackTrace();
    }
  }

  /**
   * Reads "|"-separated decimal numbers in pairs and adds each pair as a range whose end is
   * exclusive, the form enumerateSet writes, so "65|91|" adds 65 through 90. An odd last number is dropped. Non-numeric tokens throw
   * NumberFormatException. rawSet must not be null.
   */
  public void restoreSet(String rawSet, int set) {

    StringTokenizer tokenizer = new StringTokenizer(rawSet, "|");

    String nextElement;

    UnicodeSet tempSet = new UnicodeSet();

    int firstElement = 0;
    boolean range = false; // we will bootstrap range state the first time

    while (tokenizer.hasMoreElements()) {

      nextElement = tokenizer.nextToken();
      int integerValue = Integer.parseInt(nextElement);

      if (range) { // handle bulk add of this segment
        tempSet.add((char) firstElement, (char) (integerValue - 1));
        firstElement = integerValue;
        range = false;
      }
      else { // this is the first value in the segment
        firstElement = integerValue;
        range = true;
      }
    }

    switch (set) {

    case NORMALIZE_CHAR:
      // The existing set object is kept and only its contents are replaced.
      normalizeChars.clear();
      normalizeChars.addAll(tempSet);
      break;

    case REJECT_CHAR:
      rejectChars.clear();
      rejectChars.addAll(tempSet);
      break;

    case IGNORE_CHAR:
      ignoreChars.clear();
      ignoreChars.addAll(tempSet);
      break;
    }

    return;
  }

  /**
   * 
   * Writes the normalize, ignore and reject sets as a property file
   * 
   * normalize = list of character numbers separated by | to normalize
   * 
   * ignore = list of character numbers to ignore. be careful of 65535
   * 
   * reject = list of character numbers separated by | to reject
   * 
   */
  public void storeSetsToProperties(File outputFile) {

    try {

      FileOutputStream outputFileStream = new FileOutputStream(outputFile);
      Properties p = new Properties();

      // Each set is written in enumerateSet's boundary form.
      String normalizeSet = enumerateSet(ValidatingTextDocument.NORMALIZE_CHAR);
      String rejectSet = enumerateSet(ValidatingTextDocument.REJECT_CHAR);
      String ignoreSet = enumerateSet(ValidatingTextDocument.IGNORE_CHAR);

      p.setProperty("normalize", normalizeSet);
      p.setProperty("reject", rejectSet);
      p.setProperty("ignore", ignoreSet);

      try {
        p.store(outputFileStream, "ValidatingTextDocument serialized sets");

        outputFileStream.flush();
      }
      finally {
        outputFileStream.close();
      }

    }
    catch (FileNotFoundException fnfEx) {

      fnfEx.printStackTrace();
    }
    catch (IOException ioEx) {

      ioEx.printStackTrace();
    }
  }

}
