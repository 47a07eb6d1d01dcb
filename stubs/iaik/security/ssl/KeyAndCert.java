/* Replacement for the outside SSL engine class KeyAndCert: a certificate chain (own certificate
   first) with its private key, the credentials of one side of a connection. */
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyAndCert {

  private final X509Certificate[] chain;
  private final PrivateKey key;

  public KeyAndCert(X509Certificate[] chain, PrivateKey key) {
    this.chain = chain;
    this.key = key;
  }

  public X509Certificate[] getCertificateChain() {
    return chain;
  }

  public PrivateKey getPrivateKey() {
    return key;
  }
}
