package iaik.security.jsse.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.ssl.X509KeyManager;

import iaik.TestCerts;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/** Server sockets of the JSSE adapter: a platform client talks to them on 127.0.0.1. */
public class IAIKSSLServerSocketFactoryTest {

  @Test
  public void acceptsPlatformClientAndKeepsTheSession() throws Exception {
    TestCerts server = new TestCerts("CN=127.0.0.1");
    X509KeyManager keys = keysOf(server);
    // Port 0 lets the system pick a free port, which is read back through getLocalPort; the
    // backlog is 5.
    final ServerSocket ss = new IAIKSSLServerSocketFactory(null, keys, null).createServerSocket(0, 5,
        InetAddress.getByName("127.0.0.1"));
    ExecutorService pool = Executors.newSingleThreadExecutor();
    Future<SSLSession> accepted = pool.submit(new Callable<SSLSession>() {
      public SSLSession call() throws Exception {
        // The listener is closed after this one connection, whether or not it succeeds.
        try (Socket s = ss.accept()) {
          // Blocks until the client's newline arrives.
          String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
          s.getOutputStream().write(("echo " + line + "\n").getBytes("UTF-8"));
          s.getOutputStream().flush();
          // The session is handed back through the Future, for the checks in the main thread.
          return ((SSLSocket) s).getSession();
        } finally {
          ss.close();
        }
      }
    });

    SSLContext client = clientTrusting(server);
    try (SSLSocket c = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
      OutputStream out = c.getOutputStream();
      out.write("hello\n".getBytes("UTF-8"));
      out.flush();
      assertEquals("echo hello", new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8")).readLine());
      // The chain holds only the self-signed certificate, so that certificate is its first
      // element.
      assertEquals(server.cert, c.getSession().getPeerCertificates()[0]);
    }

    // Waits for the server thread and rethrows, wrapped, any failure it hit.
    SSLSession session = accepted.get();
    pool.shutdown();
    // The test relies on the session context being a JSSESessionManager.
    JSSESessionManager manager = (JSSESessionManager) session.getSessionContext();
    boolean listed = false;
    for (Enumeration e = manager.getIds(); e.hasMoreElements();) {
      listed |= Arrays.equals(session.getId(), (byte[]) e.nextElement());
    }
    assertTrue(listed);
    assertSame(manager, manager.getSession(session.getId()).getSessionContext());
    // Lowercase hex with two digits per byte; for example, an ID of bytes 0x0a and 0xff gives
    // 0aff.
    StringBuffer hex = new StringBuffer();
    for (byte b : session.getId()) {
      hex.append(String.format("%02x", b & 0xff));
    }
    String listing = manager.toString();
    // The listing starts with the count of cached sessions, one here. It then gives each peer
    // address, followed by its session IDs indented two spaces.
    assertTrue(listing, listing.startsWith("Active sessions in cache: 1\n"));
    assertTrue(listing, listing.contains("127.0.0.1 ->\n  " + hex + "\n"));
  }

  @Test
  public void aFactoryKeepsItsCredentialsWhenAnotherIsMadeAfterIt() throws Exception {
    TestCerts server = new TestCerts("CN=127.0.0.1");
    X509KeyManager keys = keysOf(server);
    IAIKSSLServerSocketFactory withKeys = new IAIKSSLServerSocketFactory(null, keys, null);
    // Called only for its side effect of creating a default factory after withKeys exists.
    IAIKSSLServerSocketFactory.getDefault(); // a factory without credentials
    final ServerSocket ss = withKeys.createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    ExecutorService pool = Executors.newSingleThreadExecutor();
    pool.submit(new Callable<Object>() {
      public Object call() throws Exception {
        try (Socket s = ss.accept()) {
          return ((SSLSocket) s).getSession();
        } finally {
          ss.close();
        }
      }
    });

    SSLContext client = clientTrusting(server);
    try (SSLSocket c = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
      // Forces the handshake without sending data, since this server thread reads nothing.
      c.startHandshake();
      assertEquals(server.cert, c.getSession().getPeerCertificates()[0]);
    } finally {
      pool.shutdown();
    }
  }

  /** Key manager that offers the server's certificate and key for RSA. */
  private static X509KeyManager keysOf(final TestCerts server) {
    return new X509KeyManager() {
      public String chooseClientAlias(String keyType, Principal[] issuers) {
        return null;
      }

      public String[] getServerAliases(String keyType, Principal[] issuers) {
        // Only RSA requests get the alias server; any other key type gets null.
        return "RSA".equals(keyType) ? new String[] { "server" } : null;
      }

      // The alias is ignored, and the single certificate or the key is returned for any alias.
      public X509Certificate[] getCertificateChain(String alias) {
        return new X509Certificate[] { server.cert };
      }

      public PrivateKey getPrivateKey(String alias) {
        return server.keys.getPrivate();
      }
    };
  }

  /** Platform client context that trusts the server's certificate. */
  private static SSLContext clientTrusting(TestCerts server) throws Exception {
    // An in-memory keystore holding the server certificate as the only trust anchor for PKIX.
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("server", server.cert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(trusted);
    SSLContext client = SSLContext.getInstance("TLS");
    // With no key managers the client presents no certificate, and the null random makes it use
    // the default source.
    client.init(null, tmf.getTrustManagers(), null);
    return client;
  }
}
