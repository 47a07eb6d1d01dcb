/*
 * Static helpers that read bytes from an InputStream: pipe copies them to an OutputStream,
 * readBytes collects up to a requested count, and readFully collects until end of stream; each one
 * treats an EOFException from read as end of stream.
 */
package com.wm.util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams
{
  public static void pipe(InputStream is, OutputStream os)
		throws IOException
  {
    // Uses a 2048-byte buffer, no byte cap (max 0) and a flush after every write.
    pipe(is, os, 2048, 0, true);
  }

  public static void pipe(InputStream is, OutputStream os,
			  int bsize, int max, boolean flush)
		throws IOException
  {
    int tot = 0;
    int len = 0;
    byte[] tempIn = new byte[bsize];
    while (len != -1) {
      try {
	len = is.read(tempIn);
      } catch (EOFException e) {
	len = -1;
      }
      // A zero-length read just loops back to read again, while -1 also skips here and then ends
      // the while test.
      if (len <= 0)
	continue;
      tot += len;
      os.write(tempIn, 0, len);
      if (flush) {
	os.flush();
      }
      // The cap is checked only after a chunk is written, so with max 100 and bsize 2048 a first
      // read of 2048 bytes writes all of them before stopping; a max of zero or less means no cap.
      if (max > 0 && tot > max) {
	break;
      }
    }
  }

  /**
   * Read bytes from a stream up to a given maximum number of bytes.
   *
   * @param is   InputStream
   * @param size number of bytes to read
   */
  public static byte[] readBytes(InputStream is, long size)
		throws IOException
  {
    ByteOutputBuffer os = new ByteOutputBuffer();
    byte[] b = new byte[1024];

    int bread;
    // Each read asks for the smaller of 1024 and the bytes still wanted, so size 1500 reads 1024
    // and then 476.
    for (int total = (int)size ; total > 0; total -= bread ) {
      try {
	bread = is.read(b, 0, Math.min(b.length, total));
      } catch (EOFException e) {
	bread = -1;
      }
      if ( bread == -1)
	break;
      if ( bread > 0)
	os.write(b, 0, bread);
    }
    return os.toByteArray();
  }

  /**
   * Read bytes from a stream until end-of-file.
   *
   * @param is   InputStream
   */
  public static byte[] readFully(InputStream is)
		throws IOException
  {
    BufferedInputStream bi = new BufferedInputStream(is);
    ByteOutputBuffer os = new ByteOutputBuffer();
    int len = 0;
    byte[] tempIn = new byte[2048];
    while (len != -1) {
      try {
	len = bi.read(tempIn);
      } catch (EOFException e) {
	len = -1;
      }
      if (len > 0) {
	os.write(tempIn, 0, len);
      }
    }
    return os.toByteArray();
  }
}
