package iaik.security.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.TestCerts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The client side com.wm uses: SSLSocket on an SSLClientContext against a platform server. */
public class SSLSocketTest {

  /**
   * The static fields are set once in setUp and shared by every test. Decider reads server and
   * client to choose its certificate and to judge the server.
   */
  private static TestCerts server;
  private static TestCerts client;
  private static SSLContext serverTls;
  /**
   * A cached pool gives each echo server its own thread, so a test can serve and connect at the
   * same time.
   */
  private static final ExecutorService pool = Executors.newCachedThreadPool();

  @BeforeClass
  public static void setUp() throws Exception {
    // The server's subject names the same address that every test connects to.
    server = new TestCerts("CN=127.0.0.1");
    client = new TestCerts("CN=client,O=test");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // Loading with null makes an empty in-memory key store.
    ks.load(null, null);
    ks.setKeyEntry("srv", server.keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] { server.cert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, "pw".toCharArray());
    KeyStore ts = KeyStore.getInstance("PKCS12");
    ts.load(null, null);
    // Only the client certificate is trusted, so when the server requires client authentication it
    // accepts that certificate alone.
    ts.setCertificateEntry("client", client.cert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(ts);
    serverTls = SSLContext.getInstance("TLS");
    serverTls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
  }

  @AfterClass
  public static void tearDown() {
    // shutdownNow stops pool threads still running, such as servers whose Future no test reads.
    pool.shutdownNow();
  }

  /** A platform server on 127.0.0.1 answering one line with "echo " and the line, and the
   * client's certificate subject when it sent one. */
  private static Future<String> echoServer(final SSLServerSocket ss) {
    return pool.submit(new Callable<String>() {
      public String call() throws Exception {
        // accept runs once and finally closes the listening socket, so each server handles exactly
        // one connection. That is why tests call listen again for every connection.
        try (Socket s = ss.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
          String line = in.readLine();
          String who = "";
          // getPeerPrincipal throws SSLPeerUnverifiedException, an IOException, when the client
          // sent no certificate. who then stays "", the value tests without client authentication
          // expect.
          try {
            who = ((javax.net.ssl.SSLSocket) s).getSession().getPeerPrincipal().getName();
          } catch (IOException none) {
          }
          // The answer is written only after readLine returns. That read has already driven the
          // server side of the handshake.
          s.getOutputStream().write(("echo " + line + "\n").getBytes("UTF-8"));
          s.getOutputStream().flush();
          return who;
        } finally {
          ss.close();
        }
      }
    });
  }

  private static SSLServerSocket listen(boolean needClientAuth) throws IOException {
    // Port 0 lets the system pick a free port, with a backlog of 5, and the socket listens on
    // loopback only. Callers learn the port from getLocalPort.
    SSLServerSocket ss = (SSLServerSocket) serverTls.getServerSocketFactory().createServerSocket(0, 5,
        InetAddress.getByName("127.0.0.1"));
    // With true, the handshake fails unless the client presents a certificate that the trust
    // manager built from the client certificate accepts.
    ss.setNeedClientAuth(needClientAuth);
    return ss;
  }

  private static String exchange(Socket s, String line) throws IOException {
    OutputStream out = s.getOutputStream();
    out.write((line + "\n").getBytes("UTF-8"));
    out.flush();
    // A fresh reader is built per call and dropped after one line. This works only while the peer
    // sends nothing past that line before the next request.
    return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
  }

  /** Trusts the server certificate only; offers the client's credentials when asked. */
  private static class Decider implements ClientTrustDecider {
    /**
     * askedFor stays null unless the server requested a client certificate during the handshake.
     */
    Principal[] askedFor;

    /**
     * The method records the authorities the server listed and offers the client certificate
     * whatever types or authorities were asked for.
     */
    public SSLCertificate getCertificate(byte[] types, Principal[] cas, String keyExchange) {
      askedFor = cas;
      return new SSLCertificate(new X509Certificate[] { client.cert });
    }

    public PrivateKey getPrivateKey() {
      return client.keys.getPrivate();
    }

    public boolean isTrustedPeer(SSLCertificate chain) {
      // The server is trusted only when the first certificate of its chain equals server.cert.
      // Certificate.equals compares the encoded forms.
      return chain.getCertificateChain()[0].equals(server.cert);
    }
  }

  @Test
  public void connectsThroughTrustDeciderAndGivesPeerChain() throws Exception {
    SSLServerSocket ss = listen(false);
    Future<String> peer = echoServer(ss);
    SSLClientContext ctx = new SSLClientContext();
    ctx.setTrustDecider(new Decider());
    try (SSLSocket s = new SSLSocket("127.0.0.1", ss.getLocalPort(), ctx)) {
      assertEquals("echo hello", exchange(s, "hello"));
      // The peer chain must be exactly the server's single certificate.
      assertArrayEquals(new X509Certificate[] { server.cert }, s.getPeerCertificateChain());
    }
    // "" shows the server received no client certificate, since listen(false) did not ask for one.
    assertEquals("", peer.get());
  }

  @Test
  public void sendsDecidersCertificateWhenServerAsks() throws Exception {
    SSLServerSocket ss = listen(true);
    Future<String> peer = echoServer(ss);
    SSLClientContext ctx = new SSLClientContext();
    Decider decider = new Decider();
    ctx.setTrustDecider(decider);
    try (SSLSocket s = new SSLSocket("127.0.0.1", ss.getLocalPort(), ctx)) {
      assertEquals("echo hi", exchange(s, "hi"));
    }
    // The server must have seen the client certificate's subject as its peer principal.
    assertEquals(client.cert.getSubjectX500Principal().getName(), peer.get());
    // the accepted authorities compare equal to the issuer name of an iaik certificate
    Principal issuer = new iaik.x509.X509Certificate(client.cert.getEncoded()).getIssuerDN();
    // Matches are OR-ed over every listed authority, so any one equal entry passes. askedFor must
    // be non-null, so the server must also have asked.
    boolean found = false;
    for (int i = 0; i < decider.askedFor.length; i++) {
      found |= issuer.equals(decider.askedFor[i]);
    }
    assertTrue(found);
  }

  @Test
  public void refusesServerTheDeciderDoesNotTrust() throws Exception {
    SSLServerSocket ss = listen(false);
    // The Future is ignored here. The server thread fails when the handshake is refused, and its
    // finally still closes the listening socket.
    echoServer(ss);
    SSLClientContext ctx = new SSLClientContext();
    ctx.setTrustDecider(new Decider() {
      public boolean isTrustedPeer(SSLCertificate chain) {
        return false;
      }
    });
    try (SSLSocket s = new SSLSocket("127.0.0.1", ss.getLocalPort(), ctx)) {
      // An explicit handshake brings the refusal out as an IOException before any data is sent.
      s.startHandshake();
      fail("handshake with an untrusted server succeeded");
    } catch (IOException expected) {
    }
  }

  @Test
  public void chainVerifierDecidesWithoutDecider() throws Exception {
    // Each verifier trusts exactly one certificate, and only trustsServer trusts the one the
    // server presents.
    ChainVerifier trustsServer = new ChainVerifier();
    trustsServer.addTrustedCertificate(server.cert);
    ChainVerifier trustsOther = new ChainVerifier();
    trustsOther.addTrustedCertificate(client.cert);
    for (int i = 0; i < 2; i++) {
      SSLServerSocket ss = listen(false);
      echoServer(ss);
      SSLClientContext ctx = new SSLClientContext();
      ctx.setChainVerifier(i == 0 ? trustsServer : trustsOther);
      try (SSLSocket s = new SSLSocket("127.0.0.1", ss.getLocalPort(), ctx)) {
        s.startHandshake();
        // The asserts on i check which branch ran: iteration 0 must complete the handshake and
        // iteration 1 must throw.
        assertEquals("trusted only by the first verifier", 0, i);
      } catch (IOException e) {
        assertEquals("refused by the first verifier: " + e, 1, i);
      }
    }
  }

  @Test
  public void plainExchangeBeforeHandshakeWhenAutoHandshakeIsOff() throws Exception {
    // A plain socket takes the place of a proxy. It reads one request line in clear text, answers
    // it, then starts TLS over the same connection.
    final java.net.ServerSocket plain = new java.net.ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Future<String> peer = pool.submit(new Callable<String>() {
      public String call() throws Exception {
        try (Socket s = plain.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
          String request = in.readLine();
          s.getOutputStream().write("200 ok\n".getBytes("UTF-8"));
          // Passing false for autoClose leaves s open when tls is discarded. s is closed by its
          // own try-with-resources.
          javax.net.ssl.SSLSocket tls = (javax.net.ssl.SSLSocket) serverTls.getSocketFactory().createSocket(s, null,
              s.getPort(), false);
          tls.setUseClientMode(false);
          String line = new BufferedReader(new InputStreamReader(tls.getInputStream(), "UTF-8")).readLine();
          tls.getOutputStream().write(("echo " + line + "\n").getBytes("UTF-8"));
          tls.getOutputStream().flush();
          return request;
        } finally {
          plain.close();
        }
      }
    });
    SSLClientContext ctx = new SSLClientContext();
    ctx.setTrustDecider(new Decider());
    try (SSLSocket s = new SSLSocket("127.0.0.1", plain.getLocalPort(), ctx)) {
      // With auto handshake off, the first exchange goes in clear text, which the plain server can
      // read. No handshake has run yet, so the peer chain is null.
      s.setAutoHandshake(false);
      assertEquals("200 ok", exchange(s, "CONNECT target:443"));
      assertEquals(null, s.getPeerCertificateChain());
      s.setAutoHandshake(true);
      s.startHandshake();
      assertEquals("echo secret", exchange(s, "secret"));
      assertNotNull(s.getPeerCertificateChain());
    }
    // The server must have read the request exactly as it was sent before TLS.
    assertEquals("CONNECT target:443", peer.get());
  }

  /** Keeps the sessions a context hands over. */
  private static class Recorder extends SessionManager {
    /**
     * A Vector is used so that sessions added by the handshake can be read from the test thread.
     */
    final java.util.Vector<Session> sessions = new java.util.Vector<Session>();

    /**
     * Returning null offers no stored session for this id.
     */
    protected Session getSession(SSLTransport transport, Object id) {
      return null;
    }

    protected void cacheSession(SSLTransport transport, Session session) {
      sessions.add(session);
    }
  }

  @Test
  public void protocolRangeSelectsAmongPlatformProtocols() throws Exception {
    // 771 is 0x0303, the wire number of TLS 1.2, as the first case's assertion expects. The second
    // range ends below it.
    int[][] ranges = { { 771, 771 }, { 2, 769 } };
    for (int i = 0; i < ranges.length; i++) {
      SSLServerSocket ss = listen(false);
      echoServer(ss);
      SSLClientContext ctx = new SSLClientContext();
      ctx.setTrustDecider(new Decider());
      ctx.setAllowedProtocolVersions(ranges[i][0], ranges[i][1]);
      ctx.setEnabledCipherSuites(new CipherSuite[] { CipherSuite.SSL_RSA_WITH_RC4_128_MD5 });
      Recorder recorder = new Recorder();
      ctx.setSessionManager(recorder);
      try (SSLSocket s = new SSLSocket("127.0.0.1", ss.getLocalPort(), ctx)) {
        s.startHandshake();
        // The Recorder is new on each pass, so entry 0 is the session of this connection. Its
        // platform SSLSession names the negotiated protocol.
        String protocol = recorder.sessions.get(0).getSSLSession().getProtocol();
        if (i == 0) {
          assertEquals("TLSv1.2", protocol);
        } else {
          // the platform has none of the old versions or suites: its own are used
          assertTrue(protocol, protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3"));
        }
      }
    }
  }
}
