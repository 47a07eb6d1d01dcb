package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

/**
 * The LongCoder handles long encoded values types (xsd:long, xsd:unsignedInt) and
 * maps them into Long objects
 */
public class LongCoder
      extends BaseTypeCoder
      implements ISimpleTypeCoder
{
  /**
   * Parses a String and converts it to a Long; text that is not a long throws
   * NumberFormatException.
   */
  public Object decode(String data) {
    return new Long(data.trim());
  }

  /**
   * Converts an object to a String that will be used to encode the object.
   */
  public String encode(Object data) {
    return data.toString();
  }

  /**
   * Returns the machine representation of the data type.
   */
  public Class getJavaClass() {
    return Long.class;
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
