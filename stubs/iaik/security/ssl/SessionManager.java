/* Replacement for the outside SSL engine class SessionManager: a context hands every session it
   negotiates to its session manager (cacheSession) with the connection it came from. */
package iaik.security.ssl;

public abstract class SessionManager {

  /** The cached session for the transport's peer with the given SessionID (any one if id is
   * null), or null. */
  protected abstract Session getSession(SSLTransport transport, Object sessionId);

  protected abstract void cacheSession(SSLTransport transport, Session session);
}
