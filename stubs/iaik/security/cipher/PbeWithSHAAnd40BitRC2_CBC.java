// Replacement for the outside crypto library's class iaik.security.cipher.PbeWithSHAAnd40BitRC2_CBC:
// the PKCS#12 password-based 40-bit RC2 cipher (PBEParameterSpec), handed to the platform's
// PBEWithSHA1AndRC2_40 with the password bytes of the key.
package iaik.security.cipher;

public class PbeWithSHAAnd40BitRC2_CBC extends PlatformCipher {

  public PbeWithSHAAnd40BitRC2_CBC() {
    super("PBEWithSHA1AndRC2_40", "PBE");
  }
}
