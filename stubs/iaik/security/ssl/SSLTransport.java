/* Replacement for the outside SSL engine class SSLTransport: one TLS connection as the session
   manager and the chain verifiers see it (its side, its peer). The connection itself is a platform
   JSSE socket. Debug lines are printed to System.err when the platform's javax.net.debug switch is
   set. */
package iaik.security.ssl;

import javax.net.ssl.SSLSocket;

public class SSLTransport {

  private final SSLSocket socket;
  private final String peerId;

  private SSLTransport(SSLSocket socket, String peerId) {
    this.socket = socket;
    this.peerId = peerId;
  }

  static SSLTransport of(SSLSocket socket) {
    String host = socket.getInetAddress() == null ? "" : socket.getInetAddress().getHostAddress();
    return new SSLTransport(socket, socket.getUseClientMode() ? host + ":" + socket.getPort() : host);
  }

  /** Identifies the peer: host and port of the server on a client, the client's address on a
   * server. */
  public Object getRemotePeerId() {
    return peerId;
  }

  public boolean getUseClientMode() {
    return socket.getUseClientMode();
  }

  public void debug(String message) {
    if (System.getProperty("javax.net.debug") != null) {
      System.err.println("ssl: " + message);
    }
  }
}
