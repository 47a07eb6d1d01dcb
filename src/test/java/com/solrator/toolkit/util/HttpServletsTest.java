package com.solrator.toolkit.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.x509.TestDirectory;
import com.solrator.toolkit.x509.TestPki;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import iaik.x509.X509CRL;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The directory and CA tunnels: HttpDirectoryServlet and HttpManagerServlet in a servlet
 * container on 127.0.0.1, relaying to an LDAP server and to a CA peer, used through
 * HttpDirectoryClient and HttpManagerClient.
 */
public class HttpServletsTest {

  private static final String CA = "cn=CA," + TestDirectory.BASE;

  private static InMemoryDirectoryServer ldap;
  private static ServerSocket caPeer;
  private static Server jetty;
  private static int httpPort;
  private static byte[] crl;

  @BeforeClass
  public static void startServers() throws Exception {
    ldap = TestDirectory.start();
    KeyPair ca = TestPki.rsaKeyPair();
    crl = TestPki.crl("CN=CA,O=Test,C=US", ca.getPrivate(), new long[] { 3, 4 });
    TestDirectory.add(ldap, CA, "certificateRevocationList", new byte[][] { crl });

    // the CA peer answers each PKIX-CMP framed message with its body reversed
    caPeer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    Thread peer = new Thread() {
      public void run() {
        while (true) {
          try {
            Socket s = caPeer.accept();
            try {
              DataInputStream in = new DataInputStream(s.getInputStream());
              DataOutputStream out = new DataOutputStream(s.getOutputStream());
              while (true) {
                int length = in.readInt();
                in.readByte();
                byte[] body = new byte[length - 1];
                in.readFully(body);
                byte[] reply = new byte[body.length];
                for (int i = 0; i < body.length; i++)
                  reply[i] = body[body.length - 1 - i];
                out.writeInt(reply.length + 1);
                out.writeByte(5);
                out.write(reply);
                out.flush();
              }
            } catch (IOException closed) {
            }
            s.close();
          } catch (IOException stopped) {
            return;
          }
        }
      }
    };
    peer.setDaemon(true);
    peer.start();

    jetty = new Server();
    // session ids without a worker suffix, so the servlet finds its sessions under the cookie's id
    DefaultSessionIdManager ids = new DefaultSessionIdManager(jetty);
    ids.setWorkerName("");
    jetty.setSessionIdManager(ids);
    ServerConnector connector = new ServerConnector(jetty);
    connector.setHost("127.0.0.1");
    jetty.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    ServletHolder directory = new ServletHolder(new HttpDirectoryServlet());
    directory.setInitParameter("directoryIP", "127.0.0.1");
    directory.setInitParameter("directoryPort", String.valueOf(ldap.getListenPort()));
    context.addServlet(directory, "/directory");
    ServletHolder manager = new ServletHolder(HttpManagerServlet.class);
    manager.setInitParameter("managerIP", "127.0.0.1");
    manager.setInitParameter("managerPort", String.valueOf(caPeer.getLocalPort()));
    context.addServlet(manager, "/manager");
    jetty.setHandler(context);
    jetty.start();
    httpPort = connector.getLocalPort();
  }

  @AfterClass
  public static void stopServers() throws Exception {
    jetty.stop();
    caPeer.close();
    ldap.shutDown(true);
  }

  @Test
  public void clientsTalkThroughTheServlets() throws Exception {
    HttpDirectoryClient dir = new HttpDirectoryClient("http://127.0.0.1/directory", httpPort);
    assertTrue(dir.isAvailable());
    X509CRL[] crls = dir.getCRLs(CA, false);
    assertEquals(1, crls.length);
    assertArrayEquals(crl, crls[0].getEncoded());
    assertTrue(crls[0].getRevokedCertificate(BigInteger.valueOf(4)) != null);
    assertEquals(0, dir.getAttr(CA, "userCertificate").length);

    HttpManagerClient manager = new HttpManagerClient("http://127.0.0.1/manager", httpPort, "127.0.0.1");
    manager.beginNewSession();
    byte[] request = "certification request".getBytes();
    DataOutputStream out = new DataOutputStream(manager.getOutputStream());
    out.writeInt(request.length + 1);
    out.writeByte(5);
    out.write(request);
    byte[] reply = manager.readPKIXCMPResponse(true);
    assertEquals("tseuqer noitacifitrec", new String(reply));
    // a message sent without asking for the reply gives none
    out.writeInt(request.length + 1);
    out.writeByte(5);
    out.write(request);
    assertNull(manager.readPKIXCMPResponse(false));
    manager.endSession();
  }
}
