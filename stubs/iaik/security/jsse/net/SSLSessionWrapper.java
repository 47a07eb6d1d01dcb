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

  private SSLSession s() {
    return session.getSSLSession();
  }

  public byte[] getId() { return s().getId(); }
  public SSLSessionContext getSessionContext() { return context; }
  public long getCreationTime() { return session.getCreationTime(); }
  public long getLastAccessedTime() { return Math.max(lastAccess, s().getLastAccessedTime()); }
  public void invalidate() { session.invalidate(); }
  public boolean isValid() { return session.isValid(); }
  public void putValue(String name, Object value) { s().putValue(name, value); }
  public Object getValue(String name) { return s().getValue(name); }
  public void removeValue(String name) { s().removeValue(name); }
  public String[] getValueNames() { return s().getValueNames(); }
  public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException { return s().getPeerCertificates(); }
  public Certificate[] getLocalCertificates() { return s().getLocalCertificates(); }
  public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return s().getPeerPrincipal(); }
  public Principal getLocalPrincipal() { return s().getLocalPrincipal(); }
  public String getCipherSuite() { return s().getCipherSuite(); }
  public String getProtocol() { return s().getProtocol(); }
  public String getPeerHost() { return s().getPeerHost(); }
  public int getPeerPort() { return s().getPeerPort(); }
  public int getPacketBufferSize() { return s().getPacketBufferSize(); }
  public int getApplicationBufferSize() { return s().getApplicationBufferSize(); }

  public boolean equals(Object o) {
    return o instanceof SSLSessionWrapper && session.equals(((SSLSessionWrapper) o).session);
  }

  public int hashCode() {
    return session.hashCode();
  }
}
