package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

/**
 * The ByteCoder handles byte encoded values types (xsd:byte) and maps them into Byte
 * objects
 */
public class ByteCoder
      extends BaseTypeCoder
      implements ISimpleTypeCoder
{
  /**
   * Parses a String and converts it to a Byte; text that is not a byte throws
   * NumberFormatException.
   */
  public Object decode(String data) {
    return new Byte(data.trim());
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
    return Byte.class;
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
