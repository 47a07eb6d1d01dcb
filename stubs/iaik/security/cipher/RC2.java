// Replacement for the outside crypto library's class iaik.security.cipher.RC2: the RC2 block cipher
// (RC2ParameterSpec or IvParameterSpec), handed to the platform's RC2 with the raw key bytes.
// Registered by the providers as Cipher "RC2" (alias RC2-CBC).
package iaik.security.cipher;

public class RC2 extends PlatformCipher {

  public RC2() {
    super("RC2", "RC2");
  }
}
