/* Replacement for the JSSE adapter's class JSSEChainVerifier: a chain verifier that asks an old
   style X509TrustManager, as a server about clients and as a client about servers. */
package iaik.security.jsse.net;

import com.sun.net.ssl.X509TrustManager;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.security.cert.X509Certificate;

public class JSSEChainVerifier extends ChainVerifier {

  private final X509TrustManager trustManager;

  public JSSEChainVerifier(X509TrustManager trustManager) {
    this.trustManager = trustManager;
  }

  public boolean verifyChain(X509Certificate[] chain, SSLTransport transport) {
    if (chain == null || chain.length == 0) {
      return nullTrusted;
    }
    if (transport != null && !transport.getUseClientMode()) {
      return trustManager.isClientTrusted(chain);
    }
    return trustManager.isServerTrusted(chain);
  }
}
