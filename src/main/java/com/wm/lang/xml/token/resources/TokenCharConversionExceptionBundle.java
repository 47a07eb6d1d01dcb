package com.wm.lang.xml.token.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Token char conversion error exception resource.
 */
public class TokenCharConversionExceptionBundle extends B2BListResourceBundle {
  /**
   * The key is the message number as a string; the message text inserts one argument at {0}.
   */
  public final static String INCORRECT_CHAR_ENCODING = String.valueOf(9201);

  final static Object[][] contents = {
    { INCORRECT_CHAR_ENCODING, "Incorrect character encoding ({0})" }
  };

  /**
   * Returns the resource contents
   */
  public Object [][] getContents() {
    // Returns the shared static array itself, so any change a caller makes to it is seen by every
    // instance.
    return contents;
  }

  /**
   * Returns the facility number
   */
  public int getFacility() {
    // Both token bundles report facility 42. Their message numbers, 9201 and 9301-9331, do not
    // overlap.
    return 42;
  }
}
