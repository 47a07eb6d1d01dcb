/* Replacement for the outside SSL engine interface ClientTrustDecider: set on a client context, it
   decides whether the server's chain is trusted and which certificate and key the client sends
   when the server asks for one. */
package iaik.security.ssl;

import java.security.Principal;
import java.security.PrivateKey;

public interface ClientTrustDecider {

  /** The chain to send for a CertificateRequest, or null to send none. */
  SSLCertificate getCertificate(byte[] certificateTypes, Principal[] certificateAuthorities,
      String keyExchangeAlgorithm);

  /** The private key of the chain getCertificate gave. */
  PrivateKey getPrivateKey();

  boolean isTrustedPeer(SSLCertificate certificateChain);
}
