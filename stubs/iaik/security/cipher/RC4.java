// Replacement for the outside crypto library's class iaik.security.cipher.RC4: the RC4 stream
// cipher, handed to the platform's ARCFOUR with the raw key bytes. Registered by the toolkit
// provider as Cipher "RC4".
package iaik.security.cipher;

public class RC4 extends PlatformCipher {

  public RC4() {
    super("ARCFOUR", "ARCFOUR");
  }
}
