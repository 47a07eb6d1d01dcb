// Replacement for the outside crypto library's class iaik.security.smime.SMimeParameters: the S/MIME
// settings shared by the content classes, under the member names the callers use: b the subtype of
// PKCS#7 MIME content, c the subtype of PKCS#10 content, e the canonicalizer, a the subtype of
// detached signatures.
package iaik.security.smime;

import java.io.OutputStream;

public class SMimeParameters {

  /** Subtype of PKCS#7 content: application/pkcs7-mime. */
  public static String b = "pkcs7-mime";
  /** Subtype of PKCS#10 content: application/pkcs10. */
  public static String c = "pkcs10";
  /** Subtype of a detached signature: application/pkcs7-signature. */
  public static String a = "pkcs7-signature";
  /** The canonicalizer of content to sign. */
  public static Canonicalizer e = new DefaultCanonicalizer();

  public static void setCanonicalizer(Canonicalizer canonicalizer) {
    e = canonicalizer;
  }

  public static Canonicalizer getCanonicalizer() {
    return e;
  }

  /** The canonical form of what is written to out (through the current canonicalizer). */
  public static OutputStream canonicalizeOutputStream(OutputStream out, String contentType, String transferEncoding) {
    return e.canonicalizeOutputStream(out, contentType, transferEncoding);
  }
}
