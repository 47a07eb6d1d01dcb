/* Replacement for the JSSE adapter's class IAIKSSLServerSocketWrapper: a TLS server socket on a
   server context. accept() takes a TCP connection and starts the server side of TLS on it through
   the context; the socket it gives is a javax.net.ssl.SSLSocket whose sessions are those of the
   context's session manager when that manager is an SSLSessionContext. */
package iaik.security.jsse.net;

import iaik.security.ssl.SSLServerContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

class IAIKSSLServerSocketWrapper extends ServerSocket {

  private final SSLServerContext context;

  IAIKSSLServerSocketWrapper(int port, SSLServerContext context) throws IOException {
    super(port);
    this.context = context;
  }

  IAIKSSLServerSocketWrapper(int port, int backlog, SSLServerContext context) throws IOException {
    super(port, backlog);
    this.context = context;
  }

  IAIKSSLServerSocketWrapper(int port, int backlog, InetAddress address, SSLServerContext context) throws IOException {
    super(port, backlog, address);
    this.context = context;
  }

  public Socket accept() throws IOException {
    Accepted s = new Accepted(context);
    implAccept(s);
    try {
      s.start();
    } catch (IOException e) {
      s.close();
      throw e;
    }
    return s;
  }

  /** An accepted connection: the plain TCP socket, with the TLS socket on top of it. */
  private static class Accepted extends SSLSocket {

    private final SSLServerContext context;
    private SSLSocket tls;
    private boolean closing;

    Accepted(SSLServerContext context) {
      this.context = context;
    }

    void start() throws IOException {
      // layering reads this socket's plain streams, which it gives while tls is null
      tls = context.acceptTLS(this);
    }

    public InputStream getInputStream() throws IOException {
      return tls == null ? super.getInputStream() : tls.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
      return tls == null ? super.getOutputStream() : tls.getOutputStream();
    }

    public synchronized void close() throws IOException {
      if (tls != null && !closing) {
        closing = true;
        tls.close();
      }
      super.close();
    }

    public SSLSession getSession() {
      SSLSession session = tls.getSession();
      context.sessionNegotiated(tls);
      if (context.getSessionManager() instanceof SSLSessionContext) {
        SSLSession kept = ((SSLSessionContext) context.getSessionManager()).getSession(session.getId());
        if (kept != null) {
          return kept;
        }
      }
      return session;
    }

    public void startHandshake() throws IOException {
      tls.startHandshake();
      context.sessionNegotiated(tls);
    }

    public String[] getSupportedCipherSuites() { return tls.getSupportedCipherSuites(); }
    public String[] getEnabledCipherSuites() { return tls.getEnabledCipherSuites(); }
    public void setEnabledCipherSuites(String[] suites) { tls.setEnabledCipherSuites(suites); }
    public String[] getSupportedProtocols() { return tls.getSupportedProtocols(); }
    public String[] getEnabledProtocols() { return tls.getEnabledProtocols(); }
    public void setEnabledProtocols(String[] protocols) { tls.setEnabledProtocols(protocols); }
    public void addHandshakeCompletedListener(HandshakeCompletedListener l) { tls.addHandshakeCompletedListener(l); }
    public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { tls.removeHandshakeCompletedListener(l); }
    public void setUseClientMode(boolean mode) { tls.setUseClientMode(mode); }
    public boolean getUseClientMode() { return tls.getUseClientMode(); }
    public void setNeedClientAuth(boolean need) { tls.setNeedClientAuth(need); }
    public boolean getNeedClientAuth() { return tls.getNeedClientAuth(); }
    public void setWantClientAuth(boolean want) { tls.setWantClientAuth(want); }
    public boolean getWantClientAuth() { return tls.getWantClientAuth(); }
    public void setEnableSessionCreation(boolean flag) { tls.setEnableSessionCreation(flag); }
    public boolean getEnableSessionCreation() { return tls.getEnableSessionCreation(); }
  }
}
