package com.wm.ext.iaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.cert.Name;
import com.wm.cert.X509CertIf;
import com.wm.security.Config;
import com.wm.security.TestPki;
import com.wm.security.TrustManager;
import com.wm.security.cert.wmChainVerifier;

import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.KeyAndCert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TLS client sockets of IaikSecureSocket against JSSE servers on 127.0.0.1, an
 * expired one accepted only with watt.security.ssl.ignoreExpiredChains.
 */
public class IaikSecureSocketTest {

  /**
   * The ca instance issues both leaf certificates in startServer. listen also reads ca.cert, so ca
   * must be assigned before any listener is built.
   */
  static TestPki ca, server, client;
  /**
   * This is the shared server that the one-argument exchange uses; stopServer closes it.
   */
  static SSLServerSocket listener;

  @BeforeClass
  public static void startServer() throws Exception {
    ca = TestPki.ca("C=DE,O=Test,CN=Test CA");
    server = ca.issue("C=DE,O=Test,CN=localhost");
    client = ca.issue("C=DE,O=Test,CN=client");
    listener = listen(server);
  }

  /** Answers each connection's first line with the common name of the client's certificate. */
  static SSLServerSocket listen(TestPki server) throws Exception {
    // The keystore is in memory: loading a null stream starts it empty. The key entry holds the
    // chain server certificate then CA, so the client is sent the issuer as well.
    KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
    ks.load(null, null);
    ks.setKeyEntry("server", server.keys.getPrivate(), "pw".toCharArray(), new Certificate[] { server.cert, ca.cert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(ks, "pw".toCharArray());
    // The trust store holds only the CA, so the server accepts only client certificates that ca
    // issued.
    KeyStore ts = KeyStore.getInstance("PKCS12", "SUN");
    ts.load(null, null);
    ts.setCertificateEntry("ca", ca.cert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    tmf.init(ts);
    SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // Port 0 lets the system pick a free port, read back later with getLocalPort. The backlog is
    // 5, and the address is loopback only.
    final SSLServerSocket listener = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    // Client authentication is wanted, not needed, so a client without a certificate still
    // connects. getPeerCertificates then throws SSLPeerUnverifiedException, an IOException, and
    // the answer names "none".
    listener.setWantClientAuth(true);
    Thread t = new Thread() {
      public void run() {
        while (true) {
          // Each accepted socket answers one line and is closed by try-with-resources. Once the
          // listener is closed, accept throws and the thread returns.
          try (SSLSocket s = (SSLSocket) listener.accept()) {
            // An IOException here is swallowed so the loop goes on to the next connection. One
            // example is a handshake the client breaks off because it distrusts the server.
            try {
              String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
              String who;
              try {
                // getName gives the RFC 2253 form, most specific part first, e.g.
                // "CN=client,O=Test,C=DE".
                who = ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
              } catch (IOException none) {
                who = "none";
              }
              s.getOutputStream().write((line + " " + who + "\n").getBytes());
            } catch (IOException refused) {
            }
          } catch (IOException closed) {
            return;
          }
        }
      }
    };
    // As a daemon the accept loop does not keep the JVM alive after the tests.
    t.setDaemon(true);
    t.start();
    return listener;
  }

  @AfterClass
  public static void stopServer() throws Exception {
    listener.close();
    // This clears the client key and chain that talksTlsWithAndWithoutClientCertificate leaves
    // set.
    TrustManager.setKeyAndChain(null);
  }

  static String exchange(IaikSecureSocket ss) throws Exception {
    return exchange(ss, listener);
  }

  static String exchange(IaikSecureSocket ss, SSLServerSocket listener) throws Exception {
    // setup runs before newSocket. The streams below belong to the socket that newSocket opened.
    ss.setup();
    Socket s = ss.newSocket("127.0.0.1", listener.getLocalPort());
    try {
      OutputStream out = ss.getSocketOutputStream();
      out.write("hello\n".getBytes());
      out.flush();
      String answer = new BufferedReader(new InputStreamReader(ss.getSocketInputStream())).readLine();
      // The credentials read from the client socket are the peer's chain, so element 0 is the
      // server certificate with CN localhost.
      X509CertIf[] peer = (X509CertIf[]) IaikSecureSocket.getClientCredentials(s);
      assertEquals("localhost", ((Name) peer[0].getSubjectDN()).getCommonName());
      return answer;
    } finally {
      // The socket is closed even when the read or the assertion fails.
      s.close();
    }
  }

  @Test
  public void talksTlsWithAndWithoutClientCertificate() throws Exception {
    assertTrue(Config.isSSLPresent());
    TrustManager.setKeyAndChain(null);
    // With no key and chain set, the server sees no client certificate and answers "hello none".
    assertEquals("hello none", exchange(new IaikSecureSocket()));

    // The client certificate and the CA are wrapped as iaik certificates, leaf first, with the
    // client's private key. The server then reports the client's subject.
    TrustManager.setKeyAndChain(new KeyAndCert(new iaik.x509.X509Certificate[] {
        new iaik.x509.X509Certificate(client.cert), new iaik.x509.X509Certificate(ca.cert) }, client.keys.getPrivate()));
    assertEquals("hello CN=client,O=Test,C=DE", exchange(new IaikSecureSocket()));
  }

  @Test
  public void setupOffersNoBrokenSuitesOrProtocolsByDefault() throws Exception {
    IaikSecureSocket ss = new IaikSecureSocket();
    ss.setup();
    assertEquals(769, IaikSecureSocket.MinVersion); // TLS 1.0, no SSL 2 or 3
    CipherSuiteList suites = ss.gClientContext.getEnabledCipherSuiteList();
    for (int i = 0; i < suites.size(); i++) {
      // The regex rejects any suite name containing EXPORT, RC4 or _DES_. The underscores keep
      // 3DES names passing: "TLS_RSA_WITH_3DES_EDE_CBC_SHA" has "3DES_", not "_DES_".
      assertFalse(suites.elementAt(i).getName(), suites.elementAt(i).getName().matches(".*(EXPORT|RC4|_DES_).*"));
    }
  }

  @Test
  public void refusesServerNotIssuedByATrustedCa() throws Exception {
    TrustManager.setKeyAndChain(null);
    // The default verifier is shared, so its trusted certificates are saved here and restored in
    // finally.
    wmChainVerifier v = wmChainVerifier.getDefault();
    X509Certificate[] before = v.getTrustedCertificates();
    try {
      // Only a freshly made, unrelated CA is trusted, so the handshake must end in an IOException.
      v.setTrustedCertificates(new X509Certificate[] { new iaik.x509.X509Certificate(TestPki.ca("CN=Some other CA").cert) });
      try {
        exchange(new IaikSecureSocket());
        fail();
      } catch (IOException expected) {
      }
      // Trusting ca instead lets the same server through.
      v.setTrustedCertificates(new X509Certificate[] { new iaik.x509.X509Certificate(ca.cert) });
      assertEquals("hello none", exchange(new IaikSecureSocket()));
    } finally {
      v.setTrustedCertificates(before);
    }
  }

  @Test
  public void acceptsAnExpiredServerOnlyWithTheSetting() throws Exception {
    TrustManager.setKeyAndChain(null);
    // A second listener serves the certificate this test treats as expired. It is closed in
    // finally.
    SSLServerSocket expired = listen(ca.issue("C=DE,O=Test,CN=localhost", false, -3600000L));
    wmChainVerifier v = wmChainVerifier.getDefault();
    X509Certificate[] before = v.getTrustedCertificates();
    try {
      // no trusted CAs: every sound chain is trusted
      v.setTrustedCertificates(new X509Certificate[0]);
      try {
        exchange(new IaikSecureSocket(), expired);
        fail("an expired server was accepted");
      } catch (IOException expected) {
      }
      System.setProperty("watt.security.ssl.ignoreExpiredChains", "true");
      // The verifier is told to reread properties after the property is set, and again after it is
      // cleared in finally.
      v.updateFromProperties();
      assertEquals("hello none", exchange(new IaikSecureSocket(), expired));
    } finally {
      System.clearProperty("watt.security.ssl.ignoreExpiredChains");
      v.updateFromProperties();
      v.setTrustedCertificates(before);
      // Closing this listener ends its accept thread.
      expired.close();
    }
  }
}
