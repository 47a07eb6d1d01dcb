/* Stand-in for the host's session manager that lives in the SSL engine's package: one instance
   for the whole process, made by init(), which new client contexts take as their session manager.
   It keeps the last valid session per peer. */
package iaik.security.ssl;

import java.util.Hashtable;

public class wmSessionManager extends SessionManager {

  private static wmSessionManager instance;

  private final Hashtable sessions = new Hashtable();

  public static synchronized void init() {
    if (instance == null) {
      instance = new wmSessionManager();
      TlsContext.defaultSessionManager = instance;
    }
  }

  protected synchronized Session getSession(SSLTransport transport, Object sessionId) {
    Session s = (Session) sessions.get(transport.getRemotePeerId());
    if (s == null || !s.isValid() || (sessionId != null && !sessionId.equals(s.getID()))) {
      return null;
    }
    return s;
  }

  protected synchronized void cacheSession(SSLTransport transport, Session session) {
    sessions.put(transport.getRemotePeerId(), session);
  }
}
