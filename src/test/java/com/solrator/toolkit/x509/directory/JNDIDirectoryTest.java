/*
 * Reads from a JNDIDirectory backed by an in-process LDAP server that holds one CA entry with a
 * CRL and one user entry with a certificate, both set up once for the class. The tests cover
 * attribute and CRL reads by DN, searches under the base, the connector thread, and the errors
 * raised when an entry or the server is missing.
 */
package com.solrator.toolkit.x509.directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.x509.TestDirectory;
import com.solrator.toolkit.x509.TestPki;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import iaik.x509.X509CRL;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;

import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Certificates, CRLs and other attributes read by DN from an LDAP server on 127.0.0.1.
 */
public class JNDIDirectoryTest {

  private static final String CA = "cn=CA," + TestDirectory.BASE;
  private static final String USER = "cn=User," + TestDirectory.BASE;

  private static InMemoryDirectoryServer server;
  private static byte[] userCert;
  private static byte[] crl;

  @BeforeClass
  public static void startDirectory() throws Exception {
    server = TestDirectory.start();
    KeyPair ca = TestPki.rsaKeyPair();
    userCert = TestPki.certificate("CN=User,O=Test,C=US", TestPki.rsaKeyPair().getPublic(), "CN=CA,O=Test,C=US", ca, 7, -1);
    // The CRL revokes serial 7, which is the user certificate's own serial.
    crl = TestPki.crl("CN=CA,O=Test,C=US", ca.getPrivate(), new long[] { 7 });
    TestDirectory.add(server, CA, "certificateRevocationList", new byte[][] { crl });
    TestDirectory.add(server, USER, "userCertificate", new byte[][] { userCert });
  }

  @AfterClass
  public static void stopDirectory() {
    server.shutDown(true);
  }

  @Test
  public void readsCertificatesAndCRLsByName() throws Exception {
    JNDIDirectory dir = new JNDIDirectory("127.0.0.1", server.getListenPort());
    dir.setConnectionTimeout(10000);
    assertTrue(dir.isAvailable());
    byte[][] certs = dir.getAttr(USER, "userCertificate");
    assertEquals(1, certs.length);
    assertArrayEquals(userCert, certs[0]);
    // false asks for full CRLs, of which the CA entry holds one; true finds none and returns null.
    X509CRL[] crls = dir.getCRLs(CA, false);
    assertEquals(1, crls.length);
    assertTrue(crls[0].getRevokedCertificate(BigInteger.valueOf(7)) != null);
    assertNull(dir.getCRLs(CA, true));
    // Search returns the attribute values of matching entries, or null when nothing matches.
    byte[][] found = dir.Search(TestDirectory.BASE, "(cn=User)", "userCertificate");
    assertArrayEquals(userCert, found[0]);
    assertNull(dir.Search(TestDirectory.BASE, "(cn=Nobody)", "userCertificate"));
    try {
      // Reading an entry that does not exist throws rather than returning null.
      dir.getAttr("cn=Nobody," + TestDirectory.BASE, "userCertificate");
      fail();
    } catch (NamingException expected) {
    }
  }

  @Test
  public void connectorReportsTheVersionOrTheFailure() throws Exception {
    DirectoryConnector c = new DirectoryConnector("ldap://127.0.0.1:" + server.getListenPort());
    // The connector runs on its own thread; join waits up to ten seconds for it to connect or
    // fail.
    c.start();
    c.join(10000);
    assertFalse(c.exceptionOccured());
    assertNotNull(c.getInitialDirContext());
    c.getInitialDirContext().close();

    // Binding port 0 and closing the socket yields a port with no listener, used to test an
    // unreachable server.
    ServerSocket closed = new ServerSocket(0);
    int port = closed.getLocalPort();
    closed.close();
    JNDIDirectory down = new JNDIDirectory("127.0.0.1", port);
    down.setConnectionTimeout(10000);
    assertFalse(down.isAvailable());
    try {
      down.getAttr(USER, "userCertificate");
      fail();
    } catch (NamingException expected) {
    }
  }
}
