/* Part of the replacement for the outside SSL engine: what client and server contexts share. A
   context sets up connections of the platform's JSSE: its own key and trust managers hand the
   choice of credentials and the trust decisions back to the context (credentials, chain
   verifier, client trust decider), the enabled protocols and suites come from the context's
   settings, and every negotiated session goes to the context's session manager.

   Protocol versions are numbered as on the wire: 768 SSL 3.0, 769 TLS 1.0, 770 TLS 1.1,
   771 TLS 1.2, 772 TLS 1.3 (2, SSL 2.0, exists no more). Settings select among what the platform
   has enabled; where they select nothing (old versions and suites the platform has dropped), the
   platform's enabled protocols or suites are used. */
package iaik.security.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

abstract class TlsContext implements Cloneable {

  /** Session manager new contexts start with (see wmSessionManager.init). */
  static SessionManager defaultSessionManager;

  SecureRandom random;
  CipherSuiteList enabledSuites;
  int minVersion;
  int maxVersion;
  ChainVerifier chainVerifier;
  SessionManager sessionManager;
  Vector serverCredentials = new Vector();

  private javax.net.ssl.SSLContext platform;
  private final ThreadLocal chosenClient = new ThreadLocal();

  TlsContext(SecureRandom random) {
    this.random = random;
    chainVerifier = new ChainVerifier();
    sessionManager = defaultSessionManager;
  }

  TlsContext(TlsContext other) {
    random = other.random;
    enabledSuites = other.enabledSuites == null ? null : new CipherSuiteList(other.enabledSuites.toArray());
    minVersion = other.minVersion;
    maxVersion = other.maxVersion;
    chainVerifier = other.chainVerifier;
    sessionManager = other.sessionManager;
    serverCredentials = (Vector) other.serverCredentials.clone();
  }

  public Object clone() {
    try {
      TlsContext c = (TlsContext) super.clone();
      c.platform = null;
      c.serverCredentials = (Vector) serverCredentials.clone();
      c.enabledSuites = enabledSuites == null ? null : new CipherSuiteList(enabledSuites.toArray());
      return c;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public void setRandomGenerator(SecureRandom random) {
    this.random = random;
    platform = null;
  }

  public void setEnabledCipherSuites(CipherSuite[] suites) {
    enabledSuites = suites == null ? null : new CipherSuiteList(suites);
  }

  /** The enabled suites; the platform's enabled ones if none were set. */
  public CipherSuiteList getEnabledCipherSuiteList() {
    if (enabledSuites != null) {
      return enabledSuites;
    }
    CipherSuiteList l = new CipherSuiteList();
    String[] names = CipherSuiteList.platformSuites(true);
    for (int i = 0; i < names.length; i++) {
      l.add(CipherSuite.forName(names[i]));
    }
    return l;
  }

  public void setAllowedProtocolVersions(int minVersion, int maxVersion) {
    if (minVersion > maxVersion) {
      throw new IllegalArgumentException("minimum version above maximum: " + minVersion + " > " + maxVersion);
    }
    this.minVersion = minVersion;
    this.maxVersion = maxVersion;
  }

  public void setChainVerifier(ChainVerifier chainVerifier) {
    this.chainVerifier = chainVerifier;
  }

  public void setSessionManager(SessionManager sessionManager) {
    this.sessionManager = sessionManager;
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  /** Credentials the client offers to a CertificateRequest; none by default. */
  KeyAndCert[] clientCredentials(Principal[] authorities, byte[] types, String keyExchange) {
    return new KeyAndCert[0];
  }

  /** Whether the peer's chain is trusted; without a chain verifier every chain is. */
  boolean isTrustedPeer(X509Certificate[] chain, SSLTransport transport) {
    return chainVerifier == null || chainVerifier.verifyChain(chain, transport);
  }

  private synchronized javax.net.ssl.SSLContext platform() throws IOException {
    if (platform == null) {
      try {
        javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance("TLS");
        c.init(new KeyManager[] { new Keys() }, new TrustManager[] { new Trust() }, random);
        platform = c;
      } catch (Exception e) {
        throw new SSLException("cannot set up TLS: " + e);
      }
    }
    return platform;
  }

  /** Starts TLS over a connected socket: the client side for a client context, else the server
   * side. */
  SSLSocket layer(Socket plain, String host, int port, boolean client) throws IOException {
    SSLSocket s = (SSLSocket) platform().getSocketFactory().createSocket(plain, host, port, true);
    s.setUseClientMode(client);
    s.setEnabledProtocols(protocols(s.getEnabledProtocols()));
    s.setEnabledCipherSuites(suites(s.getEnabledCipherSuites()));
    s.addHandshakeCompletedListener(new HandshakeCompletedListener() {
      public void handshakeCompleted(HandshakeCompletedEvent e) {
        sessionNegotiated(e.getSocket(), e.getSession());
      }
    });
    return s;
  }

  /** Hands a negotiated session to the session manager. */
  void sessionNegotiated(SSLSocket socket, SSLSession session) {
    SessionManager m = sessionManager;
    if (m != null && session.isValid() && session.getId().length > 0) {
      m.cacheSession(SSLTransport.of(socket), new Session(session));
    }
  }

  private String[] protocols(String[] platformEnabled) {
    if (minVersion == 0 && maxVersion == 0) {
      return platformEnabled;
    }
    Vector v = new Vector();
    for (int i = 0; i < platformEnabled.length; i++) {
      int version = version(platformEnabled[i]);
      if (version >= minVersion && version <= maxVersion) {
        v.addElement(platformEnabled[i]);
      }
    }
    return v.isEmpty() ? platformEnabled : toStrings(v);
  }

  static int version(String protocol) {
    String[] names = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(protocol)) {
        return 768 + i;
      }
    }
    return -1;
  }

  private String[] suites(String[] platformEnabled) {
    if (enabledSuites == null) {
      return platformEnabled;
    }
    Vector v = new Vector();
    for (int i = 0; i < enabledSuites.size(); i++) {
      String name = enabledSuites.elementAt(i).getName();
      String other = CipherSuite.otherName(name);
      for (int j = 0; j < platformEnabled.length; j++) {
        if (platformEnabled[j].equals(name) || platformEnabled[j].equals(other)) {
          v.addElement(platformEnabled[j]);
        }
      }
    }
    return v.isEmpty() ? platformEnabled : toStrings(v);
  }

  private static String[] toStrings(Vector v) {
    String[] a = new String[v.size()];
    v.copyInto(a);
    return a;
  }

  /** The certificate type codes of a CertificateRequest for the platform's key type names. */
  private static byte[] certTypes(String[] keyTypes) {
    Vector v = new Vector();
    for (int i = 0; i < keyTypes.length; i++) {
      Byte b = null;
      if (keyTypes[i].equals("RSA") || keyTypes[i].equals("RSASSA-PSS")) b = Byte.valueOf((byte) 1);
      else if (keyTypes[i].equals("DSA")) b = Byte.valueOf((byte) 2);
      else if (keyTypes[i].equals("DH_RSA")) b = Byte.valueOf((byte) 3);
      else if (keyTypes[i].equals("DH_DSA")) b = Byte.valueOf((byte) 4);
      else if (keyTypes[i].equals("EC")) b = Byte.valueOf((byte) 64);
      if (b != null && !v.contains(b)) {
        v.addElement(b);
      }
    }
    byte[] types = new byte[v.size()];
    for (int i = 0; i < types.length; i++) {
      types[i] = ((Byte) v.elementAt(i)).byteValue();
    }
    return types;
  }

  private static boolean keyFits(PrivateKey key, String keyType) {
    String alg = key.getAlgorithm();
    return alg.equals(keyType) || (alg.equals("RSA") && keyType.equals("RSASSA-PSS"))
        || (alg.equals("EC") && keyType.startsWith("EC"));
  }

  /** The key exchange of the suite being negotiated, e.g. "DHE_RSA"; null for TLS 1.3 suites. */
  private static String keyExchange(Socket socket) {
    try {
      String suite = ((SSLSocket) socket).getHandshakeSession().getCipherSuite();
      int w = suite.indexOf("_WITH_");
      return w < 0 ? null : suite.substring(4, w);
    } catch (Exception e) {
      return null;
    }
  }

  /** Gives the platform the credentials the context chooses. */
  private class Keys extends X509ExtendedKeyManager {

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      Principal[] names = new Principal[issuers == null ? 0 : issuers.length];
      for (int i = 0; i < names.length; i++) {
        Principal p = SecurityProvider.getSecurityProvider().getPrincipal(
            SecurityProvider.getSecurityProvider().getEncodedPrincipal(issuers[i]));
        names[i] = p != null ? p : issuers[i];
      }
      KeyAndCert[] offered = clientCredentials(names, certTypes(keyTypes), keyExchange(socket));
      for (int i = 0; offered != null && i < offered.length; i++) {
        for (int j = 0; j < keyTypes.length; j++) {
          if (offered[i] != null && offered[i].getPrivateKey() != null && keyFits(offered[i].getPrivateKey(), keyTypes[j])) {
            chosenClient.set(offered[i]);
            return "client";
          }
        }
      }
      return null;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      for (int i = 0; i < serverCredentials.size(); i++) {
        KeyAndCert kc = (KeyAndCert) serverCredentials.elementAt(i);
        if (keyFits(kc.getPrivateKey(), keyType)) {
          return "server-" + i;
        }
      }
      return null;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return null;
    }

    /** The credentials an alias of choose...Alias stands for: the client's last choice on this
     * thread (the handshake asks for them right after choosing) or a server credential. */
    private KeyAndCert credentials(String alias) {
      if ("client".equals(alias)) {
        return (KeyAndCert) chosenClient.get();
      }
      try {
        return (KeyAndCert) serverCredentials.elementAt(Integer.parseInt(alias.substring(7)));
      } catch (RuntimeException e) {
        return null;
      }
    }

    public X509Certificate[] getCertificateChain(String alias) {
      KeyAndCert kc = credentials(alias);
      return kc == null ? null : kc.getCertificateChain();
    }

    public PrivateKey getPrivateKey(String alias) {
      KeyAndCert kc = credentials(alias);
      return kc == null ? null : kc.getPrivateKey();
    }
  }

  /** Lets the context decide on the peer's chain. */
  private class Trust extends X509ExtendedTrustManager {

    private void check(X509Certificate[] chain, Socket socket) throws CertificateException {
      if (!isTrustedPeer(chain, SSLTransport.of((SSLSocket) socket))) {
        throw new CertificateException("peer certificate chain not trusted");
      }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      check(chain, socket);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      check(chain, socket);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
      throw new CertificateException("engines are not used");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
      throw new CertificateException("engines are not used");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("no connection given");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("no connection given");
    }

    public X509Certificate[] getAcceptedIssuers() {
      return chainVerifier == null ? new X509Certificate[0] : chainVerifier.trustedCertificates();
    }
  }
}
