package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.util.Base64;
import com.wm.util.EncUtil;

/**
 * The Base64Coder handles xsd:base64Binary encoded values types
 */
public class Base64Coder
  extends BaseTypeCoder
  implements ISimpleTypeCoder
{


  /**
   * Parses a String and converts it to a byte[]
   */
  public Object decode(String data) {
    // Surrounding whitespace is trimmed before decoding, such as the newlines that encode adds.
    // The bytes are decoded directly: a String in between would pass binary data through a
    // character encoding and change it.
    return Base64.decode(EncUtil.getNetBytes(data.trim()));
  }

  /**
   * Converts an object to a String that will be used to encode the object.
   */
  public String encode(Object data) {
    // A String is taken as already encoded and is only wrapped in newlines.
    if (data instanceof String) {
      return "\n" + (String) data + "\n";
    }

    if (data instanceof byte[]) {
      byte[] enc = Base64.encode((byte[]) data);
      String s = new String(enc);
      return "\n" + s + "\n";
    }
    return "\n" + data.toString() + "\n";
  }

  /**
   * Returns the machine representation of the data type.
   */
  public Class getJavaClass() {
    return byte[].class;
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
