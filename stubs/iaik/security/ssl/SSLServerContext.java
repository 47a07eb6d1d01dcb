/* Replacement for the outside SSL engine class SSLServerContext: the settings and credentials of
   server connections (see TlsContext). For each key type the platform asks for, the first added
   credentials with a key of that type are used. */
package iaik.security.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

public class SSLServerContext extends TlsContext {

  public SSLServerContext() {
    super((SecureRandom) null);
  }

  public SSLServerContext(SecureRandom random) {
    super(random);
  }

  public void addServerCredentials(X509Certificate[] chain, PrivateKey key) {
    if (chain == null || chain.length == 0 || key == null) {
      throw new IllegalArgumentException("server credentials need a certificate chain and its key");
    }
    serverCredentials.addElement(new KeyAndCert(chain, key));
  }

  /** Starts the server side of TLS on an accepted connection. */
  public SSLSocket acceptTLS(Socket accepted) throws IOException {
    return layer(accepted, accepted.getInetAddress().getHostAddress(), accepted.getPort(), false);
  }

  /** Hands the session of a connection made by acceptTLS to the session manager, once its
   * handshake is done. */
  public void sessionNegotiated(SSLSocket socket) {
    sessionNegotiated(socket, socket.getSession());
  }
}
