package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

/**
 * The HexBinaryCoder handles xsd:hexBinary encoded values types and maps them into byte[]
 */
public class HexBinaryCoder
      extends BaseTypeCoder
      implements ISimpleTypeCoder
{
  /**
   * Parses hex digits (two per byte, either case) into a byte[]; an odd count or a
   * character that is not a hex digit throws NumberFormatException.
   */
  public Object decode(String data) {
    String hex = data.trim();
    if (hex.length() % 2 != 0)
      throw new NumberFormatException("odd number of hex digits: " + hex);
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
        throw new NumberFormatException("not a hex digit in: " + hex);
      bytes[i] = (byte) ((hi << 4) | lo);
    }
    return bytes;
  }

  /**
   * Converts an object to a String that will be used to encode the object.
   */
  public String encode(Object data) {
    // A String is taken as already encoded.
    if (!(data instanceof byte[]))
      return data.toString();
    byte[] bytes = (byte[]) data;
    StringBuffer sb = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      sb.append(HEX[(bytes[i] >> 4) & 0xf]);
      sb.append(HEX[bytes[i] & 0xf]);
    }
    return sb.toString();
  }

  /**
   * Returns the machine representation of the data type.
   */
  public Class getJavaClass() {
    return byte[].class;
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

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();
}
