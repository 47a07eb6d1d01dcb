// Replacement for the outside crypto library's class iaik.utils.ASN1InputStream: a stream of
// ASN.1 data that may be PEM (Base64 between "-----BEGIN" and "-----END" lines) or binary DER;
// PEM is decoded on the fly, so readers always see DER.
package iaik.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ASN1InputStream extends FilterInputStream {

  public ASN1InputStream(InputStream is) throws IOException {
    super(null);
    BufferedInputStream bis = new BufferedInputStream(is);
    bis.mark(1);
    int first = bis.read();
    bis.reset();
    // DER starts with a tag byte (0x30 for a SEQUENCE); PEM and raw Base64 start with text
    if (first == 0x30 || first == -1) {
      in = bis;
      return;
    }
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    int n;
    while ((n = bis.read(b)) > 0)
      text.write(b, 0, n);
    String s = text.toString("ISO-8859-1");
    StringBuffer base64 = new StringBuffer();
    boolean inBlock = s.indexOf("-----BEGIN") < 0;
    String[] lines = s.split("\r\n|\r|\n");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      if (line.startsWith("-----BEGIN")) {
        inBlock = true;
        continue;
      }
      if (line.startsWith("-----END")) {
        if (base64.length() > 0)
          break;
        inBlock = false;
        continue;
      }
      if (inBlock && line.indexOf(':') < 0)
        base64.append(line);
    }
    try {
      in = new ByteArrayInputStream(Util.Base64Decode(base64.toString().getBytes("ISO-8859-1")));
    } catch (Base64Exception e) {
      throw new IOException("Neither DER nor PEM: " + e.getMessage());
    }
  }
}
