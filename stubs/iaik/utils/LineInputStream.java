// Replacement for the outside crypto library's class iaik.utils.LineInputStream: reads a stream line
// by line (lines end with CRLF, LF or CR), keeping the bytes of the last line in a buffer.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class LineInputStream extends FilterInputStream {

  protected byte[] buffer = new byte[256];
  private int length = -1;
  private byte[] delimiter;

  public LineInputStream(InputStream in) {
    super(in);
  }

  /** The next line without its line end, or null at the end of the input. */
  public String readLine() throws IOException {
    int n = 0;
    delimiter = null;
    int c;
    while ((c = read()) != -1) {
      if (c == '\n') {
        delimiter = new byte[] { '\n' };
        break;
      }
      if (c == '\r') {
        int d = read();
        if (d == '\n' || d == -1) {
          delimiter = new byte[] { '\r', '\n' };
        } else {
          if (!(in instanceof PushbackInputStream))
            in = new PushbackInputStream(in);
          ((PushbackInputStream)in).unread(d);
          delimiter = new byte[] { '\r' };
        }
        break;
      }
      if (buffer == null)
        buffer = new byte[256];
      if (n == buffer.length) {
        byte[] b = new byte[buffer.length * 2];
        System.arraycopy(buffer, 0, b, 0, n);
        buffer = b;
      }
      buffer[n++] = (byte)c;
    }
    if (c == -1 && n == 0) {
      length = -1;
      return null;
    }
    length = n;
    return Util.toASCIIString(buffer, 0, n);
  }

  /** The bytes of the last line read. */
  public byte[] getBuffer() throws IOException {
    if (length < 0)
      throw new IOException("No line read");
    byte[] b = new byte[length];
    System.arraycopy(buffer, 0, b, 0, length);
    return b;
  }

  /** The line end of the last line read (null if it ended with the input). */
  public byte[] getLineDelimiter() {
    return delimiter;
  }
}
