// Replacement for the outside crypto library's class iaik.utils.Base64InputStream: reads a stream
// and gives it Base64-decoded (decoding true; white space is skipped) or Base64-encoded (false).
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends FilterInputStream {

  protected boolean decoding;
  private byte[] out = new byte[0];
  private int pos;
  private boolean eof;

  public Base64InputStream(InputStream in, boolean decoding) {
    super(in);
    this.decoding = decoding;
  }

  private boolean fill() throws IOException {
    while (pos >= out.length && !eof) {
      ByteArrayOutputStream chunk = new ByteArrayOutputStream();
      int c;
      // decode in groups of 4 Base64 characters, encode in groups of 3 bytes
      int want = decoding ? 4 * 256 : 3 * 256;
      while (chunk.size() < want && (c = in.read()) != -1) {
        if (decoding && (c == ' ' || c == '\t' || c == '\r' || c == '\n'))
          continue;
        chunk.write(c);
      }
      if (chunk.size() < want)
        eof = true;
      byte[] data = chunk.toByteArray();
      try {
        out = decoding ? java.util.Base64.getDecoder().decode(data) : java.util.Base64.getEncoder().encode(data);
      } catch (IllegalArgumentException e) {
        throw new IOException("Bad Base64 data: " + e.getMessage());
      }
      pos = 0;
    }
    return pos < out.length;
  }

  public int read() throws IOException {
    return fill() ? out[pos++] & 0xff : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    if (!fill())
      return -1;
    int n = Math.min(len, out.length - pos);
    System.arraycopy(out, pos, b, off, n);
    pos += n;
    return n;
  }

  public int available() throws IOException {
    return out.length - pos;
  }

  public boolean markSupported() {
    return false;
  }
}
