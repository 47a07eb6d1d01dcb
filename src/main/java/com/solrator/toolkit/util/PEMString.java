/*
 * Keeps only Base64 letters and digits, '+', '/', '=' and commas from the given text, dropping
 * whitespace, dashes and any other character; getPemString returns the filtered text.
 */
package com.solrator.toolkit.util;

public final class PEMString
{
  private String pemString;

  private String stripInvalidChars(String txt)
  {
    String valid_chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=,";
    for (int i = 0; i < txt.length(); i++)
      if (valid_chars.indexOf(txt.charAt(i)) == -1)
      {
        txt = new String(txt.substring(0, i) + txt.substring(i + 1));
        // Stepping i back after a removal makes the next pass look at the character that moved
        // into position i.
        i--;
      }

    return txt;
  }

  public String getPemString()
  {
    return pemString;
  }

  public PEMString(String pemString)
  {
    this.pemString = stripInvalidChars(pemString);
  }
}
