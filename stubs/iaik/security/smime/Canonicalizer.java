// Replacement for the outside crypto library's interface iaik.security.smime.Canonicalizer: turns MIME
// content into its canonical form (CRLF line ends) for signing, reading or writing.
package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

public interface Canonicalizer {

  InputStream canonicalizeInputStream(LineInputStream in, String contentType);

  OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String transferEncoding);
}
