package com.wm.xsd.coder;

import java.util.Vector;

/**
 * This class is responsible for computing indentation.  
 *
 */


class Padder {

  /**
   * Cache indexed by padding amount. The entry at n is a newline followed by n spaces; for
   * example, 4 gives "\n    ".
   */
  private Vector _padding;
  private boolean _makeItPretty;

	private static final String NEW_LINE_STRING = "\n";
	private static final char NEW_LINE_CHAR = '\n';
	private static final char SPACE_CHAR = ' ';

  /**
   * Needs makeItPretty decision upon instantiation and caches indentation
   * for the document generation instance.
   * 
   */

	Padder(boolean makeItPretty) {
		super();
		_makeItPretty = makeItPretty;
    _padding = new Vector(20);
	}
  /**
  * Close a tag for the specified context, return close tag indentation
  *
  * @param context The execution context
  */

	String close(Context context) {
		if (_makeItPretty) {
			// Closes an XML tag at the right indentation.
			context.decrementPadding();
			// Decremented before reading, so the close tag lines up with its open tag.
			return getPadding(context.getPadding());
		} else {
      // Without pretty output, tags are still separated by a newline.
      return NEW_LINE_STRING;
		}
	}

  private String getPadding(int padding) {
     String padString = null;
      if (padding < _padding.size()) {
        padString = (String)_padding.elementAt(padding);
      } else {
        // Grows 10 beyond the need, so the next deeper levels do not each resize. New slots are
        // null and are filled on demand.
        _padding.setSize(padding + 10);  
      }  
      
      if (padString == null) {
        char[] pad = new char[padding + 1];
        pad[0] = NEW_LINE_CHAR; 
 		  	for (int i = 1; i< pad.length; i++) {
          pad[i] = SPACE_CHAR;
        }
        padString=new String(pad);
        _padding.setElementAt(padString, padding);
        return padString;
      } else {
        return padString;
      }  
  }

  /**
  * Return the indentation command string for the specified context and isEmptyTag value
  *
  *
  * @param context The execution context.
  * @param isEmptyTag Set if the composed source string ends with an empty tag (e.g., <CODE>/&gt;</CODE>)
  *
  */

	String open(Context context, boolean isEmptyTag) {
    if (_makeItPretty) {
      // Read before incrementing, so the open tag sits at the current level and its children one
      // step deeper.
      String padString = getPadding(context.getPadding());
        if (!isEmptyTag) {
            context.incrementPadding(); // an empty tag is already closed, so only indent for a non-empty one.
        }
        return padString;
    } else {
      return NEW_LINE_STRING;
    }
	}
}
