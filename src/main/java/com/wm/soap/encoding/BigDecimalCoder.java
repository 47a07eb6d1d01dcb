package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

import java.math.BigDecimal;

/**
 * The BigDecimalCoder handles xsd:decimal encoded values types
 * and maps them into BigDecimal objects
 */
public class BigDecimalCoder
  	extends BaseTypeCoder
  	implements ISimpleTypeCoder
{


  /**
   * Parses a String and converts it to a decimal type
   */
  public Object decode(String data) {
    // Whitespace is trimmed first. An empty or non-numeric string throws NumberFormatException,
    // and null data throws NullPointerException.
    return new BigDecimal(data.trim());
  }

  /**
   * Converts an object to a String that will be used to encode the object.
   */
  public String encode(Object data) {
    // BigDecimal values are written without exponent form; for example, new BigDecimal("1E+3")
    // encodes as "1000".
    if (data instanceof BigDecimal) {
      return ((BigDecimal)data).toPlainString();
    }
    return data.toString();
  }

  /**
   * Returns the machine representation of the data type.
   */
  public Class getJavaClass() {
    return BigDecimal.class;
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
    BigDecimalCoder coder = new BigDecimalCoder();
    // "-0" decodes to 0, since BigDecimal has no negative zero. The long samples decode without
    // precision loss.
    String[] tests = {
      "123",
          "234.456",
          "987654",
          "-56565",
          "0",
          "-0",
          "7856767634.873487348734",
          "1111111111111111111111111111111111111111111111",
          "1.99999999999999999999999999999999999999999999991",
          "123456789012345678901234567890",
          "123456789012345678901234567890.123456789012345678901234567890"
    };

    // A failing sample prints its stack trace, and the loop goes on.
    for (int i = 0; i < tests.length; i++) {
      try {
        BigDecimal f = (BigDecimal)coder.decode(tests[i]);
        String en = coder.encode(f);
        System.out.println(tests[i]+"\t decodes to:   " + f.toString() + " encodes to " + en);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
