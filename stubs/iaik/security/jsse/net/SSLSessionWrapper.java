/* Replacement for the JSSE adapter's class SSLSessionWrapper: an engine Session seen as a
   javax.net.ssl.SSLSession of the JSSESessionManager that keeps it. Two wrappers are equal when
   their sessions are. */
package iaik.security.jsse.net;

import iaik.security.ssl.Session;

import java.security.Principal;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * Presents an engine Session as an SSLSession: creation time, validity and invalidation go to the
 * Session, other calls go to the SSLSession it returns, and equality follows the Session.
 * getLastAccessedTime gives the later of the time set here and the underlying one.
 */
class SSLSessionWrapper implements SSLSession {

  private final Session session;
  private final SSLSessionContext context;
  private long lastAccess;

  SSLSessionWrapper(Session session, SSLSessionContext context) {
    this.session = session;
    this.context = context;
    lastAccess = session.getSSLSession().getLastAccessedTime();
  }

  Session getSession() {
    return session;
  }

  void setLastAccess(long time) {
    lastAccess = time;
  }

  private SSLSession sslSession() {
    return session.getSSLSession();
  }

  public byte[] getId() { return sslSession().getId(); }
  public SSLSessionContext getSessionContext() { return context; }
  public long getCreationTime() { return session.getCreationTime(); }
  public long getLastAccessedTime() { return Math.max(lastAccess, sslSession().getLastAccessedTime()); }
  public void invalidate() { session.invalidate(); }
  public boolean isValid() { return session.isValid(); }
  public void putValue(String name, Object value) { sslSession().putValue(name, value); }
  public Object getValue(String name) { return sslSession().getValue(name); }
  public void removeValue(String name) { sslSession().removeValue(name); }
  public String[] getValueNames() { return sslSession().getValueNames(); }
  public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException { return sslSession().getPeerCertificates(); }
  public Certificate[] getLocalCertificates() { return sslSession().getLocalCertificates(); }
  public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return sslSession().getPeerPrincipal(); }
  public Principal getLocalPrincipal() { return sslSession().getLocalPrincipal(); }
  public String getCipherSuite() { return sslSession().getCipherSuite(); }
  public String getProtocol() { return sslSession().getProtocol(); }
  public String getPeerHost() { return sslSession().getPeerHost(); }
  public int getPeerPort() { return sslSession().getPeerPort(); }
  public int getPacketBufferSize() { return sslSession().getPacketBufferSize(); }
  public int getApplicationBufferSize() { return sslSession().getApplicationBufferSize(); }

  public boolean equals(Object o) {
    return o instanceof SSLSessionWrapper && session.equals(((SSLSessionWrapper) o).session);
  }

  public int hashCode() {
    return session.hashCode();
  }
}
