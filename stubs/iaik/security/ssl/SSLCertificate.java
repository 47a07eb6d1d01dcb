/* Replacement for the outside SSL engine class SSLCertificate: the certificate chain carried by a
   Certificate handshake message. */
package iaik.security.ssl;

import java.security.cert.X509Certificate;

public class SSLCertificate {

  private final X509Certificate[] chain;

  public SSLCertificate(X509Certificate[] chain) {
    this.chain = chain;
  }

  public X509Certificate[] getCertificateChain() {
    return chain;
  }
}
