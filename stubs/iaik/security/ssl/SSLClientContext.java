/* Replacement for the outside SSL engine class SSLClientContext: the settings of client
   connections (see TlsContext). A ClientTrustDecider, when set, decides on the server's chain in
   place of the chain verifier and gives the credentials for a CertificateRequest. */
package iaik.security.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SSLClientContext extends TlsContext {

  private ClientTrustDecider trustDecider;
  private final ThreadLocal keyExchange = new ThreadLocal();

  public SSLClientContext() {
    super((java.security.SecureRandom) null);
  }

  public SSLClientContext(SSLClientContext context) {
    super(context);
    trustDecider = context.trustDecider;
  }

  public void setTrustDecider(ClientTrustDecider trustDecider) {
    this.trustDecider = trustDecider;
  }

  /**
   * The credentials to answer a CertificateRequest with, given the authorities the server accepts
   * and the certificate types it asks for: those of the trust decider, if it gives any.
   */
  protected KeyAndCert[] getClientCredentials(Principal[] certAuthorities, byte[] types) {
    if (trustDecider != null) {
      SSLCertificate cert = trustDecider.getCertificate(types, certAuthorities, (String) keyExchange.get());
      PrivateKey key = trustDecider.getPrivateKey();
      if (cert != null && key != null) {
        return new KeyAndCert[] { new KeyAndCert(cert.getCertificateChain(), key) };
      }
    }
    return new KeyAndCert[0];
  }

  KeyAndCert[] clientCredentials(Principal[] authorities, byte[] types, String keyExchangeAlgorithm) {
    keyExchange.set(keyExchangeAlgorithm);
    try {
      return getClientCredentials(authorities, types);
    } finally {
      keyExchange.set(null);
    }
  }

  boolean isTrustedPeer(X509Certificate[] chain, SSLTransport transport) {
    if (trustDecider != null) {
      return trustDecider.isTrustedPeer(new SSLCertificate(chain));
    }
    return super.isTrustedPeer(chain, transport);
  }
}
