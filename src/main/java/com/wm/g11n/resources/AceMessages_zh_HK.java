/*
 * Holds the seven AceMessages error texts for the zh_HK locale in English, with the same keys and
 * GLX codes as the Japanese and Chinese bundles.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

public class AceMessages_zh_HK extends ListResourceBundle {
	  /**
	   * Each row is a key followed by its value; ListResourceBundle reads the rows into a map, so
	   * if a key is repeated only its last value is kept.
	   */
	  private static final Object[][] content = {
        { "overflow",     "[GLX.001.0001] ParseException: Positioning string overflow." },
        { "base",         "[GLX.001.0002] ParseException: Base value exceeded allowable range." },
        { "maxint",       "[GLX.001.0003] ParseException: Value returned exceeded the largest possible Unicode character." },
        { "prange",       "[GLX.001.0004] ParseException: Input character out of range." },
        { "javaIDFault",  "[GLX.002.0005] Encoding Error: one of the chars returned isn't a valid Java ID part, which should be impossible." },
        { "surrogateErr", "[GLX.001.0005] Encoding Error: Malformed or illegal surrogate sequence." },
        { "range",        "[GLX.001.0105] ParseException: Tried to insert the decoded character beyond the end of the string." }
    };

    protected Object[][] getContents()
	  {
        return content;
    }
}
