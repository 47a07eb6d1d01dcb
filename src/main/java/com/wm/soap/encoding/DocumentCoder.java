package com.wm.soap.encoding;

import com.wm.lang.xml.Document;
import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.util.xform.StringDT;

/**
 * The DocumentCoder handles XML document values
 */
public class DocumentCoder extends BaseTypeCoder implements ISimpleTypeCoder {

  /**
   * Parses a String as UTF8 and converts it to a Document
   */
  public Object decode(String data) {
    try {
      Document doc = new Document(data, null,
                            "UTF8", false, true);
      return doc;
    } catch (Exception e) {
      // a document that cannot be parsed decodes to null
      return null;
    }
  }

  /**
   * Converts an object to a String.
   */
  public String encode(Object data) {
    StringBuffer sb = new StringBuffer();
    // A value that is not a Document adds no markup, so only an empty string reaches HTMLEncode.
    if (data instanceof Document) {
      Document doc = (Document)data;
      try {
        doc.appendGeneratedMarkup(sb);
      } catch (Exception e) {
        // A markup failure writes the literal "Error" in place of the document instead of
        // throwing.
        sb.append("Error");
      }
    }

    return StringDT.HTMLEncode(sb.toString());
  }

  /**
   * Returns the machine representation of the data type.
   */
  public Class getJavaClass() {
    // Reports String, although decode returns a Document or null.
    return String.class;
  }

  /**
   * Note that this will always be false
   */
  public boolean isComplexTypeCoder() {
    return false;
  }

  /**
   * Note that this will always be true
   */
  public boolean isSimpleTypeCoder() {
    return true;
  }

}
