// Replacement for the outside crypto library's class iaik.utils.Util: static helpers (Base64 through
// java.util.Base64, class loading, text conversions, certificate chain conversion).
package iaik.utils;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Vector;

public class Util {

  private static String encoding = "ISO8859_1";

  /** Sets the character encoding used to turn text into bytes and back (toBytes/toString). */
  public static void setEncoding(String enc) {
    try {
      "".getBytes(enc);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException("Unknown encoding " + enc);
    }
    encoding = enc;
  }

  public static String getEncoding() {
    return encoding;
  }

  public static byte[] toBytes(String s) {
    try {
      return s.getBytes(encoding);
    } catch (UnsupportedEncodingException e) {
      throw new InternalErrorException(e);
    }
  }

  public static String toString(byte[] b, int off, int len) {
    try {
      return new String(b, off, len, encoding);
    } catch (UnsupportedEncodingException e) {
      throw new InternalErrorException(e);
    }
  }

  /** The bytes as characters 0-255 (each byte one character). */
  public static String toASCIIString(byte[] b, int off, int len) {
    char[] c = new char[len];
    for (int i = 0; i < len; i++)
      c[i] = (char)(b[off + i] & 0xff);
    return new String(c);
  }

  /** Base64 without line breaks. */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.getEncoder().encode(data);
  }

  /** Decodes Base64, ignoring white space (line breaks). */
  public static byte[] Base64Decode(byte[] data) throws Base64Exception {
    int n = 0;
    byte[] clean = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      byte b = data[i];
      if (b != ' ' && b != '\t' && b != '\r' && b != '\n')
        clean[n++] = b;
    }
    try {
      return Base64.getDecoder().decode(java.util.Arrays.copyOf(clean, n));
    } catch (IllegalArgumentException e) {
      throw new Base64Exception(e.getMessage());
    }
  }

  /** Decodes a Base64 text. */
  public static byte[] decodeByteArray(String base64) throws Base64Exception {
    try {
      return Base64Decode(base64.getBytes("ISO-8859-1"));
    } catch (UnsupportedEncodingException e) {
      throw new InternalErrorException(e);
    }
  }

  /** Encodes bytes as a Base64 text. */
  public static String encodeByteArray(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  /** Loads (and if initialize is true, initializes) the named class. */
  public static Class loadClass(String name, boolean initialize) {
    try {
      return Class.forName(name, initialize, Util.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(name);
    }
  }

  /** The elements of the vector as an array of the elements' common type Object. */
  public static Object[] toArray(Vector v) {
    Object[] a = new Object[v.size()];
    v.copyInto(a);
    return a;
  }

  /** The certificates as iaik.x509.X509Certificate (converting those of other classes). */
  public static iaik.x509.X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
    if (chain == null)
      return null;
    iaik.x509.X509Certificate[] out = new iaik.x509.X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) {
      if (chain[i] instanceof iaik.x509.X509Certificate)
        out[i] = (iaik.x509.X509Certificate)chain[i];
      else
        out[i] = new iaik.x509.X509Certificate(chain[i].getEncoded());
    }
    return out;
  }

  public static String toString(byte[] b) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      if (i > 0)
        sb.append(':');
      sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
    }
    return sb.toString();
  }
}
