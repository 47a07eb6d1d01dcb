/* Replacement for the outside SSL engine class SSLSocket: the client side of a TLS connection.
   The constructor opens the TCP connection; TLS (the platform's JSSE, set up by the client
   context) starts with startHandshake() or, when auto handshake is on (the default), with the
   first use of the streams. While auto handshake is off and startHandshake() has not been called,
   the streams are those of the plain connection (as for a proxy's CONNECT exchange). */
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;

public class SSLSocket extends Socket {

  private final SSLClientContext context;
  private final String host;
  private javax.net.ssl.SSLSocket tls;
  private boolean autoHandshake = true;
  private boolean closing;

  public SSLSocket(String host, int port, SSLClientContext context) throws IOException {
    super(host, port);
    this.host = host;
    this.context = context;
  }

  public void setAutoHandshake(boolean autoHandshake) {
    this.autoHandshake = autoHandshake;
  }

  private synchronized javax.net.ssl.SSLSocket tls() throws IOException {
    if (tls == null) {
      // layering reads this socket's plain streams, which it gives while tls is null
      javax.net.ssl.SSLSocket s = context.layer(this, host, getPort(), true);
      tls = s;
    }
    return tls;
  }

  public void startHandshake() throws IOException {
    javax.net.ssl.SSLSocket s = tls();
    s.startHandshake();
    context.sessionNegotiated(s, s.getSession());
  }

  /** The server's certificate chain, server certificate first; null before TLS has started or
   * when the server sent none. */
  public X509Certificate[] getPeerCertificateChain() {
    javax.net.ssl.SSLSocket s;
    synchronized (this) {
      s = tls;
    }
    if (s == null) {
      return null;
    }
    try {
      SSLSession session = s.getSession();
      Certificate[] certs = session.getPeerCertificates();
      X509Certificate[] chain = new X509Certificate[certs.length];
      for (int i = 0; i < certs.length; i++) {
        chain[i] = (X509Certificate) certs[i];
      }
      return chain;
    } catch (Exception e) {
      return null;
    }
  }

  private synchronized boolean plain() {
    return tls == null && !autoHandshake;
  }

  public InputStream getInputStream() throws IOException {
    if (tls == null && (plain() || Thread.holdsLock(this))) {
      return super.getInputStream();
    }
    return tls().getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    if (tls == null && (plain() || Thread.holdsLock(this))) {
      return super.getOutputStream();
    }
    return tls().getOutputStream();
  }

  public void close() throws IOException {
    javax.net.ssl.SSLSocket s;
    synchronized (this) {
      s = closing ? null : tls;
      closing = true;
    }
    if (s != null) {
      s.close();
    }
    super.close();
  }
}
