// Replacement for the outside crypto library's class iaik.security.cipher.PbeWithMD5AndDES_CBC: the
// PKCS#5 password-based DES cipher (PBEParameterSpec: salt and iteration count), handed to the
// platform's PBEWithMD5AndDES with the password bytes of the key.
package iaik.security.cipher;

public class PbeWithMD5AndDES_CBC extends PlatformCipher {

  public PbeWithMD5AndDES_CBC() {
    super("PBEWithMD5AndDES", "PBE");
  }
}
