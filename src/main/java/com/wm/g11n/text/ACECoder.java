package com.wm.g11n.text;

import java.text.ParseException;

/**
 *  This is the base class for ASCII-Compatible Encodings (ACE). Each coder
 *  turns arbitrary Unicode text into a string made of ASCII characters and
 *  back again. Use {@link #getInstance(int)} to obtain a coder.
 */
public abstract class ACECoder {

  /**
   *  A type code for {@link #getInstance(int)} that indicates that you want a
   *  {@link PunycodeCoder}.
   */
  static final public int PUNYCODE_TYPE = 100;
  /**
   *  A type code for {@link #getInstance(int)} that indicates that you want a
   *  {@link DudeCoder}.
   */
  static final public int DUDE_TYPE = 101;
  /**
   *  A type code for {@link #getInstance(int)} that indicates that you want a
   *  {@link RACECoder}.
   */
  static final public int RACE_TYPE = 102;
  /**
   *  A type code for {@link #getInstance(int)} that indicates that you want a
   *  {@link LACECoder}.
   */
  static final public int LACE_TYPE = 103;

  /**
   * Set through setJavaMode and read by subclasses. It starts false and matters only for coders
   * whose coderHasJavaMode returns true.
   */
  protected boolean javaMode = false;

  /**
   *  A factory that constrains the coders to {@link PunycodeCoder}
   *  {@link DudeCoder}, {@link RACECoder}, and {@link LACECoder}.
   *
   *@param  c  The requested coder
   *@exception  IllegalArgumentException  Bad coder requested
   */
  static public ACECoder getInstance(int c) {
    // Each call builds a new coder, so java mode and unencoded characters set on one instance
    // never affect another. Codes other than 100 to 103 throw IllegalArgumentException with no
    // message.
    switch (c) {
      case PUNYCODE_TYPE:
        return new PunycodeCoder();
      case DUDE_TYPE:
        return new DudeCoder();
      case RACE_TYPE:
        return new RACECoder();
      case LACE_TYPE:
        return new LACECoder();
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   *  Returns the display name of the encoding implemented by this coder.
   */
  abstract public String getDisplayName();

  /**
   *  Returns true if java mode is one of the legal modes for this decoder.
   */
  abstract public boolean coderHasJavaMode();

  /**
   *  Returns the "mode" of the decoder, Java or Identifier
   */
  public boolean getJavaMode() {
    return javaMode;
  }

  /**
   *  Sets the "mode" of the decoder to Java or Identifier.
   */
  public void setJavaMode(boolean mode) {
    // The flag is stored as given and is not checked against coderHasJavaMode.
    javaMode = mode;
  }

  /**
   *  Get a string representing all the characters that are currently
   *  left unencoded.
   *
   *@return    String of unencoded characters
   */
  abstract public String getUnencodedChars();

  /**
   *  Set all characters passed as a string as unencoded character, to be
   *  preserved in their original unencoded form.
   *
   *@param  c  String of unencoded characters
   */
  abstract public void setUnencodedChars(String c);

  /**
   *  Add one unencoded character
   *
   *@param  c  The Character to be added to the unencoded character collection.
   */
  abstract public void addUnencodedCharacter(Character c);

  /**
   * Encode   the string provided in the ACE relevant to the encoder
   *
   *@param  s  Source string to encode
   *@return    String in the correct ACE encoding of the string s
   *@exception  ParseException  If the string can't be encoded
   */
  abstract public String encode(String s) throws ParseException;

  /**
   * Decode the string provided in the ACE relevant to the encoder.
   *
   *@param  s  Encoded source string
   *@return    Decoded string
   *@exception  ParseException  Badly formatted
   */
  abstract public String decode(String s) throws ParseException;
}
