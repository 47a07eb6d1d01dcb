/*
 * Opens socket links to a link server that SocketLinkFactory starts on a free local port before
 * each test and closes after it, then checks what arrives on the accepted side: UUID, command,
 * data, message type and an Authorization header. The tests also cover a reply correlated back to
 * the client, the credentials ProxySocketLink sends, an accept that times out, and accept on a
 * closed server.
 */
package com.wm.driver.comm.b2b.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.driver.comm.b2b.WmSecurityContext;
import com.wm.driver.comm.b2b.socket.proxy.ProxySocketLink;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkServer;
import com.wm.util.Base64;
import com.wm.util.comm.LinkParameters;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketLinkServerTest {
  ILinkServer server;
  String url;

  @Before
  public void start() throws Exception {
    // Binding to port 0 lets the system choose a free port, which is released again so that the
    // link server can bind it.
    ServerSocket probe = new ServerSocket(0);
    int port = probe.getLocalPort();
    probe.close();
    url = "127.0.0.1:" + port;
    server = SocketLinkFactory.create().startLinkServer(new LinkParameters(url));
  }

  @After
  public void stop() {
    server.close();
  }

  static String get(IData data, String key) {
    IDataCursor c = data.getCursor();
    String s = IDataUtil.getString(c, key);
    c.destroy();
    return s;
  }

  @Test(timeout = 30000)
  public void acceptedLinkCarriesMessagesBothWays() throws Exception {
    // The client connects before accept is called, and accept, waiting up to 10000 ms, still
    // returns that link.
    ILink client = SocketLinkFactory.create().openLink(new LinkParameters(url, new WmSecurityContext("ann", "pw"), new Properties()));
    ILink accepted = server.accept(10000);
    client.send("id-1", "orders:add", null, IDataFactory.create(new Object[][] { { "qty", "3" } }));
    WmMessage in = (WmMessage) accepted.receive(false);
    assertEquals("id-1", in.getUUID());
    assertEquals("orders:add", in.getCommand());
    assertEquals("3", get(in.getData(), "qty"));
    assertEquals(WmMessage.INVOKE_MESSAGE, in.getMsgType());
    // The header value is the Base64 of user and password joined by a colon, with no scheme
    // prefix.
    assertEquals(Base64.encode("ann:pw"), get(in.getHeader(), "Authorization"));
    // With true, receive returns null, since the only message has already been taken.
    assertNull(accepted.receive(true));

    ((WmLink) accepted).send(WmMessage.createCorelatedMessage(in, IDataFactory.create(new Object[][] { { "total", "9" } })));
    WmMessage reply = (WmMessage) client.receive(false);
    assertEquals("id-1", reply.getUUID());
    assertEquals("9", get(reply.getData(), "total"));
    client.disconnect();
    try {
      // Once the client disconnects, receive on the accepted side throws CommException, and the
      // link is disconnected in the catch block.
      accepted.receive(false);
      fail("link is closed");
    } catch (CommException e) {
      accepted.disconnect();
    }
  }

  @Test(timeout = 30000)
  public void proxyLinkSendsItsCredentials() throws Exception {
    ILink client = new ProxySocketLink(new LinkParameters(url, new WmSecurityContext("bob", "secret"), new Properties()));
    ILink accepted = server.accept(10000);
    // The properties and the data may both be null; the message still arrives with the credentials
    // header.
    client.send("id-2", "orders:list", null, null);
    assertEquals(Base64.encode("bob:secret"), get(((WmMessage) accepted.receive(false)).getHeader(), "Authorization"));
    client.disconnect();
    accepted.disconnect();
  }

  @Test(timeout = 30000)
  public void acceptTimesOutAndAClosedServerRefuses() throws Exception {
    try {
      // With no client connecting, accept throws once 200 ms pass, with a message containing
      // "timed out" in any case.
      server.accept(200);
      fail("nobody connected");
    } catch (CommException e) {
      assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("timed out"));
    }
    server.close();
    try {
      // After close(), accept throws at once with "ConnectionServer closed".
      server.accept(200);
      fail("server is closed");
    } catch (CommException e) {
      assertEquals("ConnectionServer closed", e.getMessage());
    }
  }
}
