/*
 * Runs the directory and manager servlets in a Jetty server on a port it chooses itself, relaying
 * to the LDAP server and CA of the pki object, and uses them through the HTTP clients. The servers
 * start once per class, so all tests share CA and directory state. One test enrols a user through
 * both tunnels, reads its published certificate back, logs in again from the written profile and
 * updates its encryption keys. The others check that a client without a session sends nothing,
 * that connecting to a closed port fails, and that a POST fails once the server is gone.
 */
package com.solrator.toolkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.StandInPki;
import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.FilenameProfileReader;
import com.solrator.toolkit.credentials.FilenameProfileWriter;

import java.io.IOException;
import java.net.ServerSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The directory and CA tunnels: HttpDirectoryServlet and HttpManagerServlet in a servlet
 * container on 127.0.0.1, relaying to the LDAP server and the stand-in CA, used through
 * HttpDirectoryClient and HttpManagerClient.
 */
public class HttpServletsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static StandInPki pki;
  private static Server jetty;
  /**
   * Read only after Jetty starts, because the connector binds its port then.
   */
  private static int httpPort;

  @BeforeClass
  public static void startServers() throws Exception {
    pki = new StandInPki();
    jetty = new Server();
    // No port is set, so one is picked when the server starts.
    ServerConnector connector = new ServerConnector(jetty);
    connector.setHost("127.0.0.1");
    jetty.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    ServletHolder directory = new ServletHolder(new HttpDirectoryServlet());
    directory.setInitParameter("directoryIP", "127.0.0.1");
    directory.setInitParameter("directoryPort", String.valueOf(pki.ldap.getListenPort()));
    context.addServlet(directory, "/directory");
    // The manager servlet is given as a class, so Jetty creates the instance; the directory
    // servlet above is an instance the test made.
    ServletHolder manager = new ServletHolder(HttpManagerServlet.class);
    manager.setInitParameter("managerIP", "127.0.0.1");
    manager.setInitParameter("managerPort", String.valueOf(pki.caPort));
    context.addServlet(manager, "/manager");
    jetty.setHandler(context);
    jetty.start();
    httpPort = connector.getLocalPort();
  }

  @AfterClass
  public static void stopServers() throws Exception {
    // Jetty stops first because its servlets relay to the PKI servers.
    jetty.stop();
    pki.stop();
  }

  @Test
  public void enrolsAndUpdatesKeysThroughTheTunnels() throws Exception {
    // The two codes returned are passed as the first two arguments of the CredentialCreator below.
    String[] codes = pki.ca.addUser("CN=Tunnel User,O=Test,C=US");
    HttpDirectoryClient directory = new HttpDirectoryClient("http://127.0.0.1/directory", httpPort);
    User user = new User();
    user.setConnections(directory, new HttpManagerClient("http://127.0.0.1/manager", httpPort, "127.0.0.1"));
    String profile = folder.newFile("tunnel.epf").getPath();
    // The writer is set before login so that login writes the profile the second login reads.
    user.setCredentialWriter(new FilenameProfileWriter(profile, null, 0));
    user.login(new CredentialCreator(new SecureStringBuffer(codes[0]), new AuthorizationCode(new StringBuffer(codes[1])),
        CredentialCreator.RSASignature, 1024, CredentialCreator.PKIX5Version), new SecureStringBuffer("Password1"));
    assertTrue(user.isLoggedIn());
    // the certificate the CA published is read back through the directory tunnel
    byte[][] published = directory.getAttr(user.getEncryptionCertificate().getSubjectDN().getName(), "userCertificate");
    boolean found = false;
    // The attribute can hold several values, and the check succeeds if any one equals the
    // certificate.
    for (int i = 0; i < published.length; i++)
      found |= java.util.Arrays.equals(published[i], user.getEncryptionCertificate().getEncoded());
    assertTrue(found);
    // an entry the directory does not hold is an error, as with the directory itself
    try {
      directory.getAttr("cn=Nobody,o=Test,c=US", "userCertificate");
      fail();
    } catch (javax.naming.NamingException expected) {
    }
    // later the user logs in from the profile and updates a key through the tunnels
    iaik.x509.X509Certificate encryption = user.getEncryptionCertificate();
    user.logout();
    User again = new User();
    again.setConnections(directory, new HttpManagerClient("http://127.0.0.1/manager", httpPort, "127.0.0.1"));
    again.setCredentialWriter(new FilenameProfileWriter(profile, null, 0));
    again.login(new FilenameProfileReader(profile), new SecureStringBuffer("Password1"));
    assertTrue(again.updateEncryptionKeys());
    assertFalse(encryption.equals(again.getEncryptionCertificate()));
  }

  @Test
  public void refusesWithoutASessionOrAServer() throws Exception {
    // no session begun: nothing is sent, no reply is read
    HttpManagerClient manager = new HttpManagerClient("http://127.0.0.1/manager", httpPort, "127.0.0.1");
    // Written with no session begun, so the read below returns null.
    manager.getOutputStream().write(new byte[] { 0, 0, 0, 1, 5 });
    assertNull(manager.readPKIXCMPResponse(true));
    // Binds a free port and closes it, leaving a port with nothing listening.
    ServerSocket closed = new ServerSocket(0);
    int port = closed.getLocalPort();
    closed.close();
    try {
      new HttpDirectoryClient("http://127.0.0.1/directory", port);
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void reportsAPostThatFails() throws Exception {
    // the session's test connection succeeds, then the server goes away before the POST
    ServerSocket server = new ServerSocket(0);
    HttpManagerClient manager = new HttpManagerClient("http://127.0.0.1/manager", server.getLocalPort(), "127.0.0.1");
    // The session is begun while the socket still listens.
    manager.beginNewSession();
    server.close();
    try {
      // The POST goes to a closed port and must raise IOException, not fail without a sign.
      manager.sendData(new byte[] { 0, 0, 0, 1, 5 }, false);
      fail();
    } catch (IOException expected) {
    }
  }
}
