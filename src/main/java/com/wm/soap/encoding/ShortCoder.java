package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

/**
 * The ShortCoder handles short encoded values types (xsd:short, xsd:unsignedByte) and
 * maps them into Short objects
 */
public class ShortCoder
      extends BaseTypeCoder
      implements ISimpleTypeCoder
{
  /**
   * Parses a String and converts it to a Short; text that is not a short throws
   * NumberFormatException.
   */
  public Object decode(String data) {
    return new Short(data.trim());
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
    return Short.class;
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
