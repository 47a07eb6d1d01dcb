/*
 * Checks whether a byte array, or a prefix of it, is well-formed UTF-8 by walking it one encoded
 * character at a time. The private mask tests classify each lead byte into a sequence of one to
 * six bytes. Lead-specific overlong and surrogate forms are rejected, and every following byte
 * must then be a 10xxxxxx continuation byte. A command-line entry point reads a whole file into
 * memory and reports the result.
 */
package com.wm.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class UTF8Utility {

  /**
   * Each mask keeps the top N bits of a byte, and each lead test compares the masked byte with the
   * matching K*LeadByte pattern.
   */
  static final short KLeft1BitMask  = 0x80; /* 10000000 */
  static final short KLeft2BitsMask = 0xC0; /* 11000000 */
  static final short KLeft3BitsMask = 0xE0; /* 11100000 */
  static final short KLeft4BitsMask = 0xF0; /* 11110000 */
  static final short KLeft5BitsMask = 0xF8; /* 11111000 */
  static final short KLeft6BitsMask = 0xFC; /* 11111100 */
  static final short KLeft7BitsMask = 0xFE; /* 11111110 */

  static final short K2BytesLeadByte  = 0xC0; /* 11000000 */
  static final short K3BytesLeadByte  = 0xE0; /* 11100000 */
  static final short K4BytesLeadByte  = 0xF0; /* 11110000 */
  static final short K5BytesLeadByte  = 0xF8; /* 11111000 */
  static final short K6BytesLeadByte  = 0xFC; /* 11111100 */

  static final short kTrailByte = 0x80;       /* 10000000 */


/**
 * isUTF8(byte[] utf8) returns if the whole array is utf8 encoded  
 */
public static boolean isUTF8(byte[] utf8)
{
    // A null array is rejected, while an empty one passes because the loop in the overload never
    // runs.
    if (utf8 == null)
    {
      return false;
    }

    return isUTF8(utf8 ,utf8.length);
}

/**
 * isUTF8(byte[] utf8, int length) returns if the array upto length length is utf8 encoded  
 */
public static boolean isUTF8(byte[] utf8, int length)
{
	int i = 0;
	int len = 0; 
	int clen = 0;
	if (utf8 == null)
    {
      return false;
    }

    // A length past the array end is clamped to it, and a zero or negative length returns true
    // without a scan.
    len = length;
    if (len > utf8.length)
    {
      len = utf8.length;
    }

    while ( i < len )
    {
      if( utf8_1Bytes(utf8[i]) )
      {
        clen = 1;
      }
      else if( utf8_2Bytes(utf8[i]) )
      {
        clen = 2;
        // The whole sequence must fit before len, which keeps the later reads of utf8[i + 1] and
        // the trail bytes in bounds.
        if( (i + clen) > len ) return false;
        // Leads C0 and C1 give overlong forms: C3 A9 passes since C3 & 1E is 02, while C0 80
        // fails.
        if( ( (utf8[i] & 0x1E) == 0 ) ) return false;
      } 
      else if( utf8_3Bytes(utf8[i]) )
      {
          clen = 3;
          if( (i + clen) > len ) return false;
          // reject encoded UTF-16 surrogates (ED A0..BF xx)
          if( (((utf8[i] & 0xFF) == 0xED) && ((utf8[i + 1] & 0xa0) == 0xa0)) )
            return false;
          // Lead E0 followed by 80..9F (bit 0x20 clear) is an overlong three-byte form.
          if( (((utf8[i] & 0xF) == 0 ) && (((utf8[i + 1]) & 0x20) == 0)) )
            return false;
	  } 
      else if( utf8_4Bytes(utf8[i]) )
      {
          clen = 4;
          if( (i + clen) > len ) return false;
          // Lead F0 followed by 80..8F is overlong, and the five- and six-byte leads get the same
          // kind of check.
          if( ((utf8[i] & 7) == 0 ) && (((utf8[i + 1]) & 0x30) == 0) )
            return false;
      } 
      else if (utf8_5Bytes(utf8[i])) 
      {
          clen = 5;
          if( (i + clen) > len ) return false;
          if( ((utf8[i] & 3) == 0 ) && (((utf8[i + 1]) & 0x38) == 0) )
            return false;
      } 
      else if (utf8_6Bytes(utf8[i])) 
      {
        clen = 6;
        if( (i + clen) > len ) return false;
        // FC followed by 80..83 would fit in a shorter form, which is overlong.
        if( ((utf8[i] & 1) == 0 ) && (((utf8[i + 1]) & 0x3C) == 0) )
          return false;
      } 
      else
      {
        return false;
      }

      // Any trail byte outside 80..BF ends the scan with false.
      for( int j = 1; j < clen; j += 1) 
      {
        if(!utf8_validateTrailByte(utf8[i + j]))
          return false;
      }

      i += clen;
    }

    return true;
}

public static void main(String[] args)
{
  String input = "/home/jdoe/I18N/text";
  try
  {
    FileInputStream in = new FileInputStream(new File(input));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int len=80; // just to show the multiple(>0) reads from stream
    byte[] buf = new byte[len];
    int numRead;

    // Copies the file in 80-byte chunks until read signals end of stream.
    while ((numRead = in.read(buf)) > 0)
    {
      out.write(buf ,0, numRead);
    }

    byte[] utf8 = out.toByteArray();
    if (isUTF8(utf8))
    {
      System.out.println("file " + input + " is utf8");
    }
    else
    {
      System.out.println("file " + input + " is not utf8");
    }
  }
  catch (Exception e)
  {
    System.out.println("Caught exception " + e);
  }
}

  private static boolean utf8_1Bytes(byte c)
  {
    return (c & KLeft1BitMask) == 0 ;
  }

  private static boolean utf8_2Bytes(byte c)
  {
    return (c & KLeft3BitsMask) == K2BytesLeadByte ;
  }

  private static boolean utf8_3Bytes(byte c)
  {
    return (c & KLeft4BitsMask) == K3BytesLeadByte ;
  }

  private static boolean utf8_4Bytes(byte c)
  {
    return (c & KLeft5BitsMask) == K4BytesLeadByte ;
  }

  private static boolean utf8_5Bytes(byte c)
  {
    return (c & KLeft6BitsMask) == K5BytesLeadByte ;
  }

  private static boolean utf8_6Bytes(byte c)
  {
    return (c & KLeft7BitsMask) == K6BytesLeadByte;
  }

  private static boolean utf8_validateTrailByte(byte c)
  {
    // A continuation byte must have top bits 10, so it falls in 80..BF.
    return (c & KLeft2BitsMask) == kTrailByte;
  }
}
