/*
 * Holds text in a private StringBuffer that wipe overwrites with spaces and then empties, and
 * finalize calls wipe as well. Every constructor copies its input into a new buffer, but
 * getStringBuffer hands out that internal buffer itself.
 */
package com.solrator.toolkit.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper for StringBuffers that wipes out their contents
 * when they are garbage collected.
 */
public class SecureStringBuffer
{
  private StringBuffer buffer;

  protected void finalize()
  {
    wipe();
  }

  protected void wipe ( StringBuffer buf )
  {
    if( buf != null )
    {
      // Spaces go in before the truncation because setLength(0) alone would leave the old
      // characters in the buffer's backing array.
      for( int i = 0 ; i < buf.length() ; i++ ) buf.setCharAt(i, ' ');
      buf.setLength(0);
    }
    buf = null;
  }

  public void wipe()
  {
    wipe(buffer);
  }

  public String toString()
  {
    return buffer.toString();
  }

  public StringBuffer getStringBuffer()
  {
    return buffer;
  }

  public SecureStringBuffer( SecureStringBuffer ssb)
  {
    super();
    buffer = new StringBuffer(ssb.getStringBuffer().toString());
  }

  public SecureStringBuffer(InputStream is) throws IOException
  {
    super();
    // reads only the bytes that are currently available
    byte[] bytes = new byte[is.available()];
    int off = 0, n;
    while( off < bytes.length && (n = is.read(bytes, off, bytes.length - off)) > 0 ) off += n;
    buffer = new StringBuffer(new String(bytes, 0, off));
  }

  public SecureStringBuffer(String string)
  {
    super();
    buffer = new StringBuffer(string);
  }

  public SecureStringBuffer(StringBuffer buf)
  {
    super();
    buffer = new StringBuffer(buf.toString());
    // The caller's buffer is wiped after it is copied, so it is empty once this constructor
    // returns.
    wipe(buf);
  }
}
