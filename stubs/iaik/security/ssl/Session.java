/* Replacement for the outside SSL engine class Session: a negotiated TLS session. It stands for a
   session of the platform's JSSE, which does the negotiating and resuming. */
package iaik.security.ssl;

import javax.net.ssl.SSLSession;

public class Session {

  private final SSLSession session;
  private final SessionID id;

  Session(SSLSession session) {
    this.session = session;
    this.id = new SessionID(session.getId());
  }

  /** The SessionID of this session. */
  public Object getID() {
    return id;
  }

  public long getCreationTime() {
    return session.getCreationTime();
  }

  public boolean isValid() {
    return session.isValid();
  }

  public void invalidate() {
    session.invalidate();
  }

  /** The platform session this one stands for. */
  public SSLSession getSSLSession() {
    return session;
  }

  public boolean equals(Object o) {
    return o instanceof Session && id.equals(((Session) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return id.toString();
  }
}
