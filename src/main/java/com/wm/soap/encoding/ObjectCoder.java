package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.util.xform.StringDT;

/**
 * The ObjectCoder handles xsd:anyType values: the text of the value is kept as it is
 */
public class ObjectCoder
      extends BaseTypeCoder
      implements ISimpleTypeCoder
{
  /**
   * Answers the text itself.
   */
  public Object decode(String data) {
    return data;
  }

  /**
   * Converts an object to a String that will be used to encode the object.
   */
  public String encode(Object data) {
    // The text goes into the message as character data, so markup characters are escaped.
    return StringDT.HTMLEncode(data.toString());
  }

  /**
   * Returns the machine representation of the data type.
   */
  public Class getJavaClass() {
    return Object.class;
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
