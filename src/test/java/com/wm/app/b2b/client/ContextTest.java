/*
 * Checks the client Context against a StandInServer with the sample namespace, started once for
 * the class on a port read back from getPort. Tests log in with a user and password, invoke
 * services in each RPC format and on threads, and check how a failing service, an unknown service,
 * a second connect, a wrong password and a call after disconnect surface as ServiceException or
 * AccessException.
 */
package com.wm.app.b2b.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.StandInServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContextTest {
  static StandInServer server;
  static String host;

  @BeforeClass
  public static void start() throws Exception {
    server = new StandInServer(StandInServer.sampleNamespace());
    server.start(0, -1);
    // connect takes this host:port string and getConnectedServer gives it back unchanged.
    host = "127.0.0.1:" + server.getPort();
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  /**
   * Builds the addInts input; both numbers are passed as strings.
   */
  static Values sum(String a, String b) {
    return new Values(new Object[][] { { "num1", a }, { "num2", b } });
  }

  @Test
  public void connectInvokeInEachRpcFormatAndDisconnect() throws Exception {
    Context c = new Context();
    c.connect(host, "Administrator", "manage");
    assertTrue(c.isConnected());
    assertEquals(host, c.getConnectedServer());
    // The same two calls must work in each RPC format; i is appended to the text so each round's
    // result differs, e.g. round 2 sends "abc2" and expects "2cba".
    int[] types = { BaseContext.RPC_BIN, BaseContext.RPC_IDAT, BaseContext.RPC_XML };
    for (int i = 0; i < types.length; i++) {
      c.setRPCType(types[i]);
      assertEquals("42", c.invoke("sample.math", "addInts", sum("40", String.valueOf(2))).getString("value"));
      IData out = c.invoke("sample.text", "reverse", IDataFactory.create(new Object[][] { { "text", "abc" + i } }));
      IDataCursor cur = out.getCursor();
      assertEquals(i + "cba", IDataUtil.getString(cur, "reversed"));
      cur.destroy();
    }
    // Reading t2 before t1 checks that getData gives each thread its own call's result regardless
    // of which is read first.
    InvokeThread t1 = c.invokeThreaded("sample.math", "addInts", sum("1", "2"));
    InvokeThread t2 = c.invokeThreaded("sample.math", "addInts", sum("3", "4"));
    assertEquals("7", t2.getData().getString("value"));
    assertEquals("3", t1.getData().getString("value"));
    c.disconnect();
    assertFalse(c.isConnected());
    // After disconnect an invoke must fail with a ServiceException that is not an AccessException.
    try {
      c.invoke("wm.server", "ping", new Values());
      fail("invoke after disconnect");
    } catch (ServiceException e) {
      assertFalse(e instanceof AccessException);
    }
  }

  @Test
  public void failingServiceComesBackWithTheRemoteError() throws Exception {
    Context c = new Context();
    c.connect(host, "Administrator", "manage");
    try {
      c.invoke("sample.util", "fail", new Values(new Object[][] { { "message", "no stock" } }));
      fail("no error");
    } catch (ServiceException e) {
      assertEquals("no stock", e.getMessage());
      // getErrorInfo carries the service as folder:name and the class of the server-side
      // exception.
      assertEquals("sample.util:fail", e.getErrorInfo().getString("$service"));
      assertEquals("com.wm.app.b2b.server.ServiceException", e.getErrorInfo().getString("$errorType"));
    }
    try {
      c.invoke("sample.math", "nothing", new Values());
      fail("unknown service");
    } catch (ServiceException e) {
      assertEquals("Service not found: sample.math:nothing", e.getMessage());
    }
    // A second connect on a connected context throws and leaves the existing connection in place.
    try {
      c.connect(host);
      fail("connected twice");
    } catch (ServiceException e) {
      assertTrue(c.isConnected());
    }
    c.disconnect();
  }

  @Test
  public void wrongPasswordIsRefused() {
    Context c = new Context();
    try {
      // AccessException is caught first, so any other ServiceException fails the test with its
      // text.
      c.connect(host, "Administrator", "wrong");
      fail("connected");
    } catch (AccessException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Authorization Required"));
    } catch (ServiceException e) {
      fail(e.toString());
    }
    assertFalse(c.isConnected());
  }

  @Test
  public void reThrowRaisesTheOriginalException() throws Exception {
    try {
      // reThrow must throw the wrapped exception with its own type and message.
      new ServiceException(new java.io.IOException("disk full")).reThrow();
      fail("nothing thrown");
    } catch (java.io.IOException e) {
      assertEquals("disk full", e.getMessage());
    }
  }
}
