/* Replacement for the outside SSL engine class SecurityProvider: turns the DER names of a
   certificate authority list into Principal objects and back. Names are given as
   iaik.asn1.structures.Name, the type the certificates' getIssuerDN() gives, so that the two
   compare equal. */
package iaik.security.ssl;

import iaik.asn1.structures.Name;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class SecurityProvider {

  private static final SecurityProvider provider = new SecurityProvider();

  public static SecurityProvider getSecurityProvider() {
    return provider;
  }

  /** Decodes a DER encoded X.500 name; null if it is no valid name. */
  public Principal getPrincipal(byte[] encoded) {
    try {
      return new Name(encoded);
    } catch (Exception e) {
      return null;
    }
  }

  /** DER encoding of a name; null if the principal is no X.500 name. */
  public byte[] getEncodedPrincipal(Principal principal) {
    try {
      if (principal instanceof Name) {
        return ((Name) principal).getEncoded();
      }
      if (principal instanceof X500Principal) {
        return ((X500Principal) principal).getEncoded();
      }
      return new X500Principal(principal.getName()).getEncoded();
    } catch (Exception e) {
      return null;
    }
  }
}
