package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

/**
 * Handles boolean values and maps them into Boolean objects.
 */
public class BooleanCoder
  extends BaseTypeCoder
  implements ISimpleTypeCoder
{

  public BooleanCoder() {
    super();
  }

  public Object decode(String data) {
    // After trimming, only "1" and "true" in any case give true. "0", "", "123" and any other text
    // give false rather than an error. Null data throws NullPointerException.
    data = data.trim();
    // "1" is also accepted as true
    if (data.equals("1"))
      return new Boolean(true);
    else
      return new Boolean(data);
  }

  /**
   * Converts the boolean into text representation. For example, false to 'false'
   */
  public String encode(Object data) {
    // Writes Boolean.toString, so "1" decodes and then encodes as "true".
    return data.toString();
  }

  /**
   * Returns the machine representation of the data type.
   */
  public Class getJavaClass() {
    return Boolean.class;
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


  /**
   * Prints how sample values decode and encode.
   */
  public static void main(String[] args) {
    BooleanCoder coder = new BooleanCoder();
    // The samples include invalid text to show it decodes to false rather than throwing.
    String[] tests = {
      "true",
      "false",
      "1",
      "0",
      "",
      "crap",
      "TRUE",
      "FALSE",
      "tRuE",
      "fAlSe",
      "123",
      "00000",
      "   true  ",
      "  \t  \n true \t \n"

    };

    for (int i = 0; i < tests.length; i++) {
      try {
        Object o = coder.decode(tests[i]);
        String en = coder.encode(o);
        System.out.println(tests[i]+"  decodes to "+o.toString()+"  encodes to "+en);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
