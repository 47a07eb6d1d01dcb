// Replacement for the outside crypto library's class iaik.security.mac.HMacSha: HMAC with SHA-1,
// run by the platform's HmacSHA1. Registered by the IAIK provider as Mac "HMAC/SHA" (alias HmacSHA1).
package iaik.security.mac;

public class HMacSha extends HMac {

  public HMacSha() {
    super("HmacSHA1");
  }
}
