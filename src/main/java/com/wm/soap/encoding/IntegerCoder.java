package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

/**
 * The IntegerCoder handles int encoded values types (xsd:int, xsd:unsignedShort) and
 * maps them into Integer objects
 */
public class IntegerCoder
      extends BaseTypeCoder
      implements ISimpleTypeCoder
{
  /**
   * Parses a String and converts it to an Integer; text that is not an int throws
   * NumberFormatException.
   */
  public Object decode(String data) {
    return new Integer(data.trim());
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
    return Integer.class;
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
