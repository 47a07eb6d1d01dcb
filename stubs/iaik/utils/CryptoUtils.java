// Replacement for the outside crypto library's class iaik.utils.CryptoUtils: byte block helpers.
package iaik.utils;

import java.security.MessageDigest;

public class CryptoUtils {

  /** Whether both blocks hold the same bytes (compared in constant time for equal lengths). */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    if (a == null || b == null)
      return a == b;
    return MessageDigest.isEqual(a, b);
  }

  /** result[i] = a[i] ^ b[i] over the length of result. */
  public static void xorBlock(byte[] a, byte[] b, byte[] result) {
    for (int i = 0; i < result.length; i++)
      result[i] = (byte)(a[i] ^ b[i]);
  }
}
