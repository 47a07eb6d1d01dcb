/* Replacement for the outside SSL engine class Utils: names of the certificate types of a TLS
   CertificateRequest (RFC 5246 7.4.4, RFC 4492 5.5). */
package iaik.security.ssl;

public class Utils {

  public static String certTypeToString(byte type) {
    switch (type & 0xff) {
      case 1: return "rsa_sign";
      case 2: return "dss_sign";
      case 3: return "rsa_fixed_dh";
      case 4: return "dss_fixed_dh";
      case 5: return "rsa_ephemeral_dh";
      case 6: return "dss_ephemeral_dh";
      case 20: return "fortezza_dms";
      case 64: return "ecdsa_sign";
      case 65: return "rsa_fixed_ecdh";
      case 66: return "ecdsa_fixed_ecdh";
      default: return "unknown (" + (type & 0xff) + ")";
    }
  }
}
