// Replacement for the outside crypto library's class iaik.security.mac.HMacMd5: HMAC with MD5, run
// by the platform's HmacMD5. Registered by the IAIK provider as Mac "HMAC/MD5" (alias HmacMD5).
package iaik.security.mac;

public class HMacMd5 extends HMac {

  public HMacMd5() {
    super("HmacMD5");
  }
}
