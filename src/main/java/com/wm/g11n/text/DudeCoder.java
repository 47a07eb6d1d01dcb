package com.wm.g11n.text;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Coder for DUDE, an ASCII-compatible encoding that writes each character as the XOR with the
 * previous one, in base-32 digits. Outside Java mode the encoded text carries the dq-- signature.
 */
public class DudeCoder extends ACECoder {
  private CharSet unencodeChars;

  static private final int PRESERVE_STATE_ACROSS_BREAKS=0;
  static private final char ESCAPE_IN='$';
  static private final char ESCAPE_OUT='_';
  static private final String signature="dq--";
  /**
   * Indexes 0 to 15 ('a' to 'r') are final digits, and 16 to 31 ('s' to '9') carry the 0x10
   * continuation bit. 'l', 'o', '0' and '1' are not used.
   */
  static private final char[] base32={
    'a','b','c','d','e','f','g','h','i','j',
    'k','m','n','p','q','r','s','t','u','v',
    'w','x','y','z',
    '2','3','4','5','6','7','8','9'
  };

  /**
   * Loaded once for the class. The constructor falls back only when the key is missing from this
   * bundle.
   */
  private static ResourceBundle nxl_rb = ResourceBundle.getBundle("com.wm.g11n.resources.AceMessagesNXL");

  /**
   * Constructor for dudeCoder - gets the characters that are part of the
   * "unencoded set" from the AceMessagesNXL resource bundle, falling back to
   * ASCII letters, digits, '@', '%' and '-'.
   */

  public DudeCoder() {
    super();
    try {
      unencodeChars = new CharSet(nxl_rb.getString("unencoded.characters"));
    } catch (MissingResourceException r) {
      unencodeChars = new CharSet(
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@%-"
      );
    }
  }

  public void addUnencodedCharacter(Character c) {
    unencodeChars.add(c.charValue());
  }

  /**
   * Reverses the base32 table to 0..31. Upper case and anything outside '2'-'9' and 'a'-'z' throw,
   * and 'l' and 'o' read as 10 and 12.
   */
  private int baseDecode(int in) throws IllegalArgumentException {
    if ( in<'2' ) 
      throw new IllegalArgumentException();
    if ( in<='9' )
      return in-'2'+24;
    if ( in>'z' )
      throw new IllegalArgumentException();
    if ( in>='o' )
      return in-'o'+12;
    if ( in>='l' )
      return in-'l'+10;
    if ( in>='a' )
      return in-'a';
    throw new IllegalArgumentException();
  }

  /**
   * Get whether this coder has a Java mode or not. This should always be TRUE for a DudeCoder.
   * @return TRUE Java mode is valid.
   */
  public boolean coderHasJavaMode() { return true; }

  /**
   * Returns the position of the first control character that it
   * detects in a string; useful prior to coding. If no control
   * character is found, it returns -1.
   *
   * @param arg the string to test for any control characters at all
   * @return returns the character position of the first control char detected
   */
  private int containsControls(String arg) {
    char[] c = arg.toCharArray();
    for(int i=0; i < c.length; i++) {
      if (Character.isISOControl(c[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Decodes text in the DUDE format. Outside Java mode a leading dq-- signature is dropped and
   * the text starts out encoded; $ toggles between encoded and literal text and _ ends an
   * encoded run.
   *
   * @param encoded an encoded string in the DUDE format
   * @return the decoded original string or throws a parsing exception
   */
  public String decode( String encoded ) throws java.text.ParseException {
    return decodeACE(encoded);
  }

  /**
   * Decodes the text with or without the signature.
   * @param nxl a String containing the text to be decoded
   * @return the decoded string or a parse error
   */
  private String decodeACE(String nxl) throws java.text.ParseException {
    // Outside Java mode decoding starts inside encoded text. In Java mode it starts literal until
    // the first '$'.
    boolean unEscapeNext = ! javaMode;

    if (unEscapeNext && nxl.startsWith(signature) ) {
      nxl=nxl.substring(signature.length());
    }
   
    // Must match the encoder's starting value: "a" (97) encodes as delta 1, written "b".
    int n=96; // previous character, XORed with each decoded delta
    StringBuffer out = new StringBuffer();
   
    char[] i = nxl.toCharArray();
   
    for (int x=0; x < i.length; x++) {

      // Every '$' flips the state and is never copied to the output.
      if (i[x] == ESCAPE_IN) {
        if (unEscapeNext)
          unEscapeNext = false;
        else
          unEscapeNext = true;
        continue;
      }

      if (i[x] == ESCAPE_OUT) {
        if (unEscapeNext) {
          unEscapeNext = false;
        } else {
          out.append(i[x]);
        }
        continue;
      }

      if (unEscapeNext) {
        try {
          char s = i[x];
          int delta = 0;
          // digits with the 0x10 bit set are followed by more digits of the same number
          while (true) {
            int digit = baseDecode(s);
            if (digit >= 0)
              delta = delta << 4 | digit & 0xf;
            if (digit >> 4 == 0)
              break;
            x++;
            if (x >= i.length)
              throw new ParseException(nxl, x);
            s = i[x];
          }
          // Only encoded characters move n. Literal runs leave it as it was, matching the
          // encoder's z.
          n ^= delta;
          out.append((char) n);
          continue;
        } catch (IllegalArgumentException e) {
          throw new ParseException(nxl, x);
        }
      }
      out.append(i[x]);
    } // end toplevel for
    return out.toString();
  }

  /**
   * Encodes text in the DUDE format. Outside Java mode the dq-- signature is written and every
   * character is encoded; in Java mode only characters outside the unencoded set are encoded,
   * in runs started by $ and ended by _.
   */
  public String encode(String source) throws java.text.ParseException {
    return encodeACE(source);
  }

  private String encodeACE(String in) throws java.text.ParseException {

    // ISO control characters are refused before anything is written, and the offset points at the
    // first one.
    int controlIndex = containsControls(in);
    if (controlIndex != -1) {
      throw new ParseException(in, controlIndex);
    }

    boolean unEscapeNext = true;   
    char z = 96;
    StringBuffer out = new StringBuffer();
   
    // Outside Java mode no '$' or '_' is written and every character is encoded, letters included.
    if (javaMode == false)
      out.append(signature);
   
    char[] i = in.toCharArray();
   
    for (int x=0; x < i.length; x++) {
      if (unencodeChars.contains(i[x]) && javaMode == true) {
        if (unEscapeNext==true)
          out.append(i[x]);
        else {
          unEscapeNext=true;
          out.append(ESCAPE_OUT);
          out.append(i[x]);
        }
      continue;
      } 
   
      if (unEscapeNext==true && javaMode == true) {
        unEscapeNext=false;
        out.append(ESCAPE_IN);
      }
   

      int dig = z ^ i[x]; // encode
      int ln=1;
     
      // Counts the 4-bit digits; a 16-bit delta needs 1 to 4.
      for (int t=dig>>4; t != 0; t>>=4 ) {
        ln++;
      }
     
      char[] y=new char[ln];
      // The last digit lacks the 0x10 bit, which tells the decoder where the number ends.
      y[ln-1]=base32[dig& 0x0f];
      for (int k=ln-1; k > 0; k-- ) {
        dig>>=4;
        y[k-1]=base32[0x10|(dig&0x0f)];
      }
     
      for (int k=0; k < y.length; k++) {
        out.append(y[k]);
      }
     
      z=i[x];
    }
   
    if (unEscapeNext == false && javaMode == true) {
      out.append(ESCAPE_OUT);
    }

    return out.toString();
  }

  public String getDisplayName() {
    return "DUDE";
  }

  public String getUnencodedChars() {
    return unencodeChars.toString();
  }

  public void setUnencodedChars(String c) {
    unencodeChars.clear();
    unencodeChars.addAll(c);
  }
}
