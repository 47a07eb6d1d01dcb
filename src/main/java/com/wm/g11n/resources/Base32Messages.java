/*
 * Holds the error texts, by key, for Base32 input with a non-canonical length, non-canonical bits
 * at its end, or an invalid character.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class Base32Messages extends ListResourceBundle {
	  /**
	   * Each row pairs a key with its message, which starts with its bracketed code.
	   */
	  private static final Object[][] content = {
        { "errorCanonicalLength", "[GLX.001.0200] Non-canonical Base32 string length." },
        { "errorCanonicalEnd",    "[GLX.001.0201] Non-canonical bits at end of Base32 string." },
        { "errorInvalidChar",     "[GLX.001.0202] Invalid character in Base32 string." }
    };

    protected Object[][] getContents()
	  {
        return content;
    }
}
