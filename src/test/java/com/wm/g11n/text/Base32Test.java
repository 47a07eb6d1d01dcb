/*
 * Checks that Base32 encodes a known ASCII text and round-trips every prefix of a byte array
 * holding 0xff, 0, 0x80 and 0xfe, decoding lower case too. It also checks that malformed texts
 * give ParseException messages starting with fixed codes.
 */
package com.wm.g11n.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class Base32Test {
  @Test
  public void encodesAndDecodesEveryTailLength() throws Exception {
    // Six bytes are 48 bits, which need ceil(48/5) = 10 characters. The output carries no padding.
    assertEquals("NBSWY3DPEE", Base32.encode("hello!".getBytes("US-ASCII")));
    byte[] data = {(byte) 0xff, 0, (byte) 0x80, 1, 2, 3, (byte) 0xfe};
    // Lengths 0 to 7 cover the empty array and every remainder of length mod 5, from 0 to 4.
    for (int n = 0; n <= data.length; n++) {
      byte[] part = new byte[n];
      System.arraycopy(data, 0, part, 0, n);
      String text = Base32.encode(part);
      assertArrayEquals(text, part, Base32.decode(text));
      // Decoding is checked in lower case too, so case must not matter.
      assertArrayEquals(text, part, Base32.decode(text.toLowerCase()));
    }
  }

  @Test
  public void badTextGivesItsMessage() {
    String[][] cases = {
        {"ABC", "[GLX.001.0200]"},     // 3 characters cannot end a group
        {"A1", "[GLX.001.0202]"},      // '1' is not a Base32 digit
        {"NBSWY3DPEHPX", "[GLX.001.0201]"}, // unused low bits set
    };
    // Only the message prefix is compared.
    for (int i = 0; i < cases.length; i++) {
      try {
        Base32.decode(cases[i][0]);
        fail(cases[i][0]);
      } catch (ParseException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith(cases[i][1]));
      }
    }
  }
}
