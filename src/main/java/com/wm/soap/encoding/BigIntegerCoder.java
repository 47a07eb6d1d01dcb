package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

import java.math.BigInteger;

/**
 * The BigIntegerCoder handles integer encoded values types
 * and maps them into BigInteger objects
 */
public class BigIntegerCoder
  	extends BaseTypeCoder
  	implements ISimpleTypeCoder
{


  /**
   * Parses a String and converts it to a number type
   */
  public Object decode(String data) {
    // Accepts an optional sign and decimal digits after trimming. A fraction such as "1.5" or an
    // empty string throws NumberFormatException.
    return new BigInteger(data.trim());
  }

  /**
   * Converts an object to a String that will be used to encode the object.
   */
  public String encode(Object data) {
    // The output is plain decimal digits with a leading minus for negatives.
    return data.toString();
  }

  /**
   * Returns the machine representation of the data type.
   */
  public Class getJavaClass() {
    return BigInteger.class;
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
    BigIntegerCoder coder = new BigIntegerCoder();
    // The samples include values past the long range, such as the 30-digit one, which decode
    // without overflow.
    String[] tests = {
      "123",
          "234",
          "987654",
          "-56565",
          "1234567890",
          "12345678901234567890",
          "123456789012345678901234567890"
    };

    // A failing sample prints its stack trace, and the loop goes on.
    for (int i = 0; i < tests.length; i++) {
      try {
        BigInteger f = (BigInteger)coder.decode(tests[i]);
        String en = coder.encode(f);
        System.out.println(tests[i]+"\t decodes to:   " + f.toString() + " encodes to " + en);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
