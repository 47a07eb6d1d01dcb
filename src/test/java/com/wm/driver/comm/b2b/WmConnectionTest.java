/*
 * Runs WmConnection clients against a StandInServer with the sample namespace, started before each
 * test and stopped after it. One test drives the bundled TestClient over the HTTP and socket
 * transports; the others open a connection directly to check request and reply, sends without a
 * reply routed to registered or default handlers, service errors, closed connections and wrong
 * credentials, link down and reconnect events, and document messages that carry raw bytes. open()
 * sets credentials and calls setLinkReady(), which these tests do before any send.
 */
package com.wm.driver.comm.b2b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.StandInServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.http.HTTPConnectionParms;
import com.wm.driver.comm.b2b.socket.SocketConnectionParms;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WmConnectionTest {
  StandInServer server;

  @Before
  public void start() throws Exception {
    server = new StandInServer(StandInServer.sampleNamespace());
    // The tests read the ports afterwards through getPort() and getSocketPort().
    server.start(0, 0);
  }

  @After
  public void stop() {
    server.stop();
  }

  static String get(IData data, String key) {
    IDataCursor c = data.getCursor();
    String s = IDataUtil.getString(c, key);
    c.destroy();
    return s;
  }

  static IData data(String key, String value) {
    return IDataFactory.create(new Object[][] { { key, value } });
  }

  WmConnection open(WmConnectionParms parms) throws Exception {
    parms.setUserCredentials("Administrator", "manage");
    WmConnection c = WmConnectionFactory.create(parms);
    c.setLinkReady();
    return c;
  }

  @Test(timeout = 60000)
  public void testClientRunsOverEachTransport() throws Exception {
    // Each row holds the transport, port, session flag and test mode, so both transports run with
    // and without a session and in both modes.
    String[][] runs = { { "http", String.valueOf(server.getPort()), "no", "per_thread" },
        { "http", String.valueOf(server.getPort()), "yes", "common" },
        { "sock", String.valueOf(server.getSocketPort()), "no", "common" },
        { "sock", String.valueOf(server.getSocketPort()), "yes", "per_thread" } };
    PrintStream out = System.out;
    for (int i = 0; i < runs.length; i++) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // TestClient prints its replies to System.out, which is captured as UTF-8 and restored in
      // finally.
      System.setOut(new PrintStream(bytes, true, "UTF-8"));
      try {
        TestClient.main(new String[] { "127.0.0.1:" + runs[i][1], "-transport", runs[i][0], "-session", runs[i][2],
            "-testmode", runs[i][3], "-clients", "2", "-count", "5" });
      } finally {
        System.setOut(out);
      }
      String text = bytes.toString("UTF-8");
      assertTrue(text, text.contains("--reply=>>>BasicData:ThreadName=TestClient:Thread"));
      // Two clients sending five requests each give ten replies.
      assertEquals(text, 10, text.split("--reply=").length - 1);
      // Each client prints sequenceNo=4 once, so it appears twice in all.
      assertEquals(text, 2, text.split("sequenceNo=4").length - 1);
      assertTrue(text, text.contains("--- TOTAL "));
    }
  }

  @Test(timeout = 60000)
  public void requestsRepliesHandlersAndErrors() throws Exception {
    WmConnection c = open(new SocketConnectionParms("127.0.0.1:" + server.getSocketPort(), new Properties()));
    final Vector handled = new Vector();
    // Replies to sendOnly requests go to a handler registered for their command, or else to the
    // default handler; replies to sendReceive and to receive by id go back to the caller.
    c.registerMessageHandler("sample.text:reverse", new IMessageHandler() {
      public void handleMessage(ILink link, IMessage msg) {
        handled.addElement("reverse " + get(msg.getData(), "reversed"));
      }
    });
    c.setDefaultHandler(new IMessageHandler() {
      public void handleMessage(ILink link, IMessage msg) {
        handled.addElement("default " + msg.getCommand());
      }
    });
    // send returns the request id, which receive uses further down to pick out this reply.
    String id = c.send("sample.math:addInts", null, IDataFactory.create(new Object[][] { { "num1", "1" }, { "num2", "2" } }));
    c.sendOnly("sample.text:reverse", null, data("text", "abc"));
    c.sendOnly("wm.server:ping", null, data("x", "1"));
    // receive waits up to 10000 ms for the reply with this id, while the two sendOnly replies go
    // to the handlers.
    assertEquals("3", get(c.receive(id, 10000), "value"));
    assertEquals("xy", get(c.sendReceive("wm.server:ping", null, data("k", "xy")), "k"));
    // Once the handler is unregistered, the next reverse reply falls through to the default
    // handler.
    c.unRegisterMessageHandler("sample.text:reverse");
    c.sendOnly("sample.text:reverse", null, data("text", "z"));
    // Reversing "b" gives "b", and this reply goes to the caller rather than to a handler.
    assertEquals("b", get(c.sendReceive("sample.text:reverse", null, data("text", "b")), "reversed"));
    // The handlers saw the replies in the order they were sent: the reverse of "abc", the ping,
    // then the reverse sent after unregistering.
    assertEquals("[reverse cba, default wm.server:ping, default sample.text:reverse]", handled.toString());
    try {
      // A failing service surfaces as a ServiceException that carries the message passed in.
      c.sendReceive("sample.util:fail", null, data("message", "refused"));
      fail("no error");
    } catch (ServiceException e) {
      assertEquals("refused", e.getMessage());
    }
    c.disconnect();
    try {
      c.sendReceive("wm.server:ping", null, data("k", "v"));
      fail("sent after disconnect");
    } catch (ServiceException e) {
      // After disconnect, a request fails at once with "connection closed".
      assertEquals("connection closed", e.getMessage());
    }

    WmConnectionParms wrong = new SocketConnectionParms("127.0.0.1:" + server.getSocketPort(), new Properties());
    wrong.setUserCredentials("Administrator", "guess");
    // Creating the connection and marking it ready succeed even with a wrong password; the failure
    // shows up on the first request as "Authorization Required".
    WmConnection w = WmConnectionFactory.create(wrong);
    w.setLinkReady();
    try {
      w.sendReceive("wm.server:ping", null, data("k", "v"));
      fail("no credentials check");
    } catch (ServiceException e) {
      assertEquals("Authorization Required", e.getMessage());
    }
    w.disconnect();
  }

  @Test(timeout = 60000)
  public void linkDownAndReconnectAreReported() throws Exception {
    // The port is kept so the server can be restarted on the same one and the connection can find
    // it again.
    int port = server.getPort();
    HTTPConnectionParms parms = new HTTPConnectionParms("127.0.0.1:" + port, new Properties());
    parms.setUseSession(true);
    WmConnection c = open(parms);
    // Opening the connection leaves a $version argument of "4.6" on the parameters.
    assertEquals("4.6", parms.getArg("$version", null));
    final Vector events = new Vector();
    c.setLinkListener(new ILinkListener() {
      public void linkDown() {
        events.addElement("down");
      }

      public void linkError(CommException e) {
        events.addElement("error");
      }

      public void linkReconnect() {
        events.addElement("up");
      }
    });
    assertEquals("v", get(c.sendReceive("wm.server:ping", null, data("k", "v")), "k"));
    server.stop();
    try {
      // The failed request reports only linkDown, with no error event.
      c.sendReceive("wm.server:ping", null, data("k", "v"));
      fail("server is down");
    } catch (ServiceException e) {
      assertEquals("[down]", events.toString());
    }
    server = new StandInServer(StandInServer.sampleNamespace());
    // The new server takes the old HTTP port, so the next request reaches it and reports
    // linkReconnect.
    server.start(port, -1);
    assertEquals("w", get(c.sendReceive("wm.server:ping", null, data("k", "w")), "k"));
    assertEquals("[down, up]", events.toString());
    c.disconnect();
  }

  @Test
  public void documentMessagesKeepTheirTypeAndBytes() throws Exception {
    byte[] doc = { 1, 2, 3, 4 };
    IData body = DocumentMessage.createIDataFromBytes(doc);
    // Out-of-band data added to the body does not change the bytes read back from it.
    DocumentMessage.addOutOfBand(body, data("oob", "x"));
    assertArrayEquals(doc, DocumentMessage.createBytesFromIData(body));

    DocumentMessage msg = new DocumentMessage();
    msg.setData(body);
    assertEquals(WmMessage.DOCUMENT_MESSAGE, msg.getMsgType());
    // createMessage rebuilds a message from its IData and picks DocumentMessage from the stored
    // type.
    WmMessage back = WmMessage.createMessage(msg.getIData());
    assertTrue(back instanceof DocumentMessage);
    assertArrayEquals(doc, ((DocumentMessage) back).getDocBody());
    assertEquals("x", get(((DocumentMessage) back).getOutOfBand(), "oob"));

    back.setHeader(IDataFactory.create());
    back.setSessionID("s1");
    assertEquals("s1", back.getSessionID());

    WmConnection c = open(new SocketConnectionParms("127.0.0.1:" + server.getSocketPort(), new Properties()));
    Properties props = new Properties();
    // The MessageType property makes sendReceive send a document message, whose bytes the service
    // returns reversed.
    props.put("MessageType", String.valueOf(WmMessage.DOCUMENT_MESSAGE));
    IData reply = c.sendReceive("sample.doc:reverseBytes", props, DocumentMessage.createIDataFromBytes("order".getBytes("UTF-8")));
    assertEquals("redro", new String(DocumentMessage.createBytesFromIData(reply), "UTF-8"));
    c.disconnect();
  }
}
