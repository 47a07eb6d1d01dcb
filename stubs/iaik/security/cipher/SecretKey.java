// Replacement for the outside crypto library's class iaik.security.cipher.SecretKey: raw symmetric
// key bytes with an algorithm name. The library's own spellings are answered with the platform's
// standard names ("3DES" as "DESede", "Cast128" as "CAST128"), so the platform's ciphers accept
// the key.
package iaik.security.cipher;

import java.util.Arrays;

public class SecretKey implements javax.crypto.SecretKey {

  private static final long serialVersionUID = 1L;

  private byte[] key;
  private String algorithm;

  public SecretKey(byte[] key, String algorithm) {
    this.key = key.clone();
    this.algorithm = standardName(algorithm);
  }

  public SecretKey(byte[] key, int offset, int length, String algorithm) {
    this(Arrays.copyOfRange(key, offset, offset + length), algorithm);
  }

  static String standardName(String algorithm) {
    if (algorithm == null)
      return "RAW";
    if (algorithm.equalsIgnoreCase("3DES") || algorithm.equalsIgnoreCase("TripleDES"))
      return "DESede";
    if (algorithm.equalsIgnoreCase("CAST128") || algorithm.equalsIgnoreCase("CAST5") || algorithm.equalsIgnoreCase("CAST"))
      return "CAST128";
    return algorithm;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return key.clone();
  }

  /** Overwrites the key bytes. */
  public void destroyCriticalData() {
    Arrays.fill(key, (byte)0);
  }

  public boolean equals(Object o) {
    if (!(o instanceof javax.crypto.SecretKey))
      return false;
    javax.crypto.SecretKey k = (javax.crypto.SecretKey)o;
    return algorithm.equalsIgnoreCase(k.getAlgorithm()) && Arrays.equals(key, k.getEncoded());
  }

  public int hashCode() {
    return Arrays.hashCode(key) ^ algorithm.toLowerCase().hashCode();
  }
}
