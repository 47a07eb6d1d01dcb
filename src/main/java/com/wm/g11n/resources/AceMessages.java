/*
 * Serves the ACE error texts through Java's ListResourceBundle lookup, so a caller fetches a
 * message by a short key such as "overflow" or "range" and gets the bracketed text.
 */
package com.wm.g11n.resources;

import java.util.ListResourceBundle;

/**
 * This file contains the resource bundle with the ACE error messages. Each
 * message starts with a GLX message code in brackets.
 */
public class AceMessages extends ListResourceBundle {
  /**
   * ListResourceBundle calls this to build its key table; it hands back the content array itself,
   * not a copy.
   */
  protected Object[][] getContents() {
    return content;
  }

  /**
   * Each row is a key followed by its text, and the text is what getString returns for that key.
   */
  Object[][] content = {
    {"overflow", "[GLX.001.0001] ParseException: Positioning string overflow."                       }
       , {"base", "[GLX.001.0002] ParseException: Base value exceeded allowable range."              }
    , {"maxint", "[GLX.001.0003] ParseException: Value returned exceeded the largest possible "
                +"Unicode character."                                                                }
     , {"prange", "[GLX.001.0004] ParseException: Input character out of range somehow."             }
    , {"javaIDFault", "[GLX.002.0005] Encoding Error: one of the chars returned isn't a valid Java "
                +"ID part, which should be impossible."                                              }
   , {"surrogateErr", "[GLX.001.0005] Encoding Error: Malformed or illegal surrogate sequence."      }
     , {"range", "[GLX.001.0105] ParseException: Tried to insert the decoded character beyond "
                + "the end of the string."                                                           }
  };

}
