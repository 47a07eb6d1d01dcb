// Part of the replacement for the outside crypto library's iaik.security.smime package: the default
// Canonicalizer. Text is written and read with CRLF line ends; content with a "binary" transfer
// encoding is passed unchanged.
package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;

class DefaultCanonicalizer implements Canonicalizer {

  public InputStream canonicalizeInputStream(final LineInputStream in, String contentType) {
    return new SequenceInputStream(new Enumeration() {
      private InputStream next;

      public boolean hasMoreElements() {
        if (next == null) {
          try {
            String line = in.readLine();
            if (line != null) {
              byte[] b = in.getBuffer();
              byte[] withEnd = new byte[b.length + (in.getLineDelimiter() == null ? 0 : 2)];
              System.arraycopy(b, 0, withEnd, 0, b.length);
              if (in.getLineDelimiter() != null) {
                withEnd[b.length] = '\r';
                withEnd[b.length + 1] = '\n';
              }
              next = new ByteArrayInputStream(withEnd);
            }
          } catch (IOException e) {
            next = null;
          }
        }
        return next != null;
      }

      public Object nextElement() {
        hasMoreElements();
        InputStream n = next;
        next = null;
        return n;
      }
    });
  }

  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String transferEncoding) {
    if (transferEncoding != null && transferEncoding.indexOf("binary") >= 0)
      return out;
    return new FilterOutputStream(out) {
      private int last = -1;

      public void write(int c) throws IOException {
        if (c == '\n' && last != '\r')
          out.write('\r');
        else if (last == '\r' && c != '\n')
          out.write('\n');
        out.write(c);
        last = c;
      }

      public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++)
          write(b[off + i]);
      }

      public void flush() throws IOException {
        out.flush();
      }
    };
  }
}
