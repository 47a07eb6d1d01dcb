// Replacement for the outside crypto library's class iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC:
// the PKCS#12 password-based triple DES cipher (PBEParameterSpec), handed to the platform's
// PBEWithSHA1AndDESede with the password bytes of the key.
package iaik.security.cipher;

public class PbeWithSHAAnd3_KeyTripleDES_CBC extends PlatformCipher {

  public PbeWithSHAAnd3_KeyTripleDES_CBC() {
    super("PBEWithSHA1AndDESede", "PBE");
  }
}
