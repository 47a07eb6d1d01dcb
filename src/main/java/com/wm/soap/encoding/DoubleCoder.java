package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

/**
 * The DoubleCoder handles double encoded values types
 */
public class DoubleCoder
      extends BaseTypeCoder
      implements ISimpleTypeCoder
{


  /**
   * Parses a String and converts it to specified numeric type
   */
  public Object decode(String data) {
    data = data.trim();
    // The schema spellings INF, -INF and NaN are matched ignoring case. Double parsing accepts
    // "Infinity" but not "INF".
    if (data.equalsIgnoreCase("-INF")) {
      return new Double(Double.NEGATIVE_INFINITY);
    } else if (data.equalsIgnoreCase("INF")) {
      return new Double(Double.POSITIVE_INFINITY);
    } else if (data.equalsIgnoreCase("NaN")) {
      return new Double(Double.NaN);
    } else {
      // Other text goes to Double parsing, which also accepts forms such as "1e3" and a trailing d
      // or f. Bad text throws NumberFormatException.
      return new Double(data);
    }
  }

  /**
   * Converts an object to a String that will be used to encode the object.
   */
  public String encode(Object data) {
    if (data instanceof Double) {
      double f = ((Double)data).doubleValue();
      // Infinities need the schema spelling, because Double.toString would give "Infinity". NaN
      // already prints as "NaN".
      if (f == Double.POSITIVE_INFINITY) {
        return "INF";
      } else if (f == Double.NEGATIVE_INFINITY) {
        return "-INF";
      }
    }

    // Double.toString uses exponent form outside 1e-3 to 1e7, so 8.765E12 encodes as "8.765E12".
    // "-0" stays "-0.0".
    return data.toString();
  }

  /**
   * Returns the machine representation of the data type.
   */
  public Class getJavaClass() {
    return Double.class;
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
    DoubleCoder coder = new DoubleCoder();
    String[] tests = {
      "123",
          "234.456",
          "987654",
          "-56565",
          "8.765E12",
          "6.543e-4",
          "-2.11111E-8",
          "0",
          "-0",
          "0.000e0",
          "-0E-0",
          "INF",
          "-INF",
          "NaN",
          "    123.456   ",
          "\n789\t\n"
    };

    // A failing sample prints its stack trace, and the loop goes on.
    for (int i = 0; i < tests.length; i++) {
      try {
        Double f = (Double)coder.decode(tests[i]);
        String en = coder.encode(f);
        System.out.println(tests[i]+"\t decodes to:   " + f.toString() + " encodes to " + en);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
