package com.wm.driver.comm.b2b.socket;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.CommException;
import com.wm.io.comm.IMessage;
import com.wm.util.JournalLogger;
import com.wm.util.UUID;
import com.wm.util.comm.LinkParameters;

import java.net.Socket;
import java.util.Properties;

/**
 * Socket link that keeps a server session alive. It remembers the session id from Set-Cookie,
 * sends it back as Cookie, and pings the server when the link has been idle.
 */
public class SessionSocketLink extends SocketLink {

  public static final boolean log = true;

  private String id;
  private String sessionId; // cookie

  private boolean needPing;

  private Pinger pinger;
  
  /**
   * Constructs a SessionSocketLink instance
   * @param   linkParms The LinkParameters object
   * @see  LinkParameters
   */
  public SessionSocketLink(LinkParameters linkParms) throws CommException {
    super(linkParms);
    // The id is "sessionsock:" followed by a fresh UUID, so each instance gets a distinct id.
    id =  new StringBuffer("sessionsock:").append(UUID.generate()).toString();
    // Only this constructor starts a Pinger. The Socket constructor leaves pinger null, which is
    // why disconnect checks for null.
    pinger = new Pinger(this, Pinger.DEFAULT_TIMEOUT);
    // A daemon thread does not keep the JVM alive after the caller finishes.
    pinger.setDaemon(true);
    pinger.start();
  }

  /**
   * Constructor to create a client-side SessionSocketLink instance
   * that uses an associated Socket instance.
   */
  public SessionSocketLink(Socket sock, LinkParameters linkParms) 
                                                        throws CommException {
    super(sock, linkParms);
  }

  /**
   * The header is built fresh for every send. Cookie is added only after a Set-Cookie has supplied
   * a session id.
   */
  private IData createHeader() {
    IData hdr = IDataFactory.create();
    IDataCursor cursor = hdr.getCursor();
    cursor.insertAfter("Session", "false");
    cursor.insertAfter("Authorization", basicAuth);
    if (sessionId != null) {
      cursor.insertAfter("Cookie", sessionId);
    }
    cursor.destroy();
    return hdr;
  }

  /**
   * This method disconnects the connection.  A proper disconnect involves
   * sending a message to the server, then stopping the pinger and
   * closing the socket. Errors are ignored.
   */
  public void disconnect()
  {
    // If the disconnect message fails to send, the exception is discarded and the remaining steps
    // still run.
    try {
      String uuid = UUID.generate();
      WmMessage requestMsg = WmMessage.createMessage(
                           uuid, "wm.server:disconnect", null, null,
                           3, null);

      try {
        send(requestMsg);
      } catch (Exception e) {
      }
      sessionId = null;
      if (pinger != null) {
        // The interrupt ends the Pinger's sleep loop through InterruptedException.
        pinger.interrupt();
      }
      pinger = null;
      socket.close();
    } catch (Exception e) {
    }
  }

  private String getCookieId(String cookie) {
    if (cookie == null) {
      return null;
    }

    // For example, "a=1; ssnid=42; p" has start 5, so the value runs from index 11 up to the ';'
    // at index 13, giving "42". The 6 is the length of "ssnid=".
    int start = cookie.indexOf("ssnid=");
    if (start >= 0) {
      int end = cookie.indexOf(";", start + 1);
      // the session id may be the last attribute of the cookie
      if (end < 0) {
        end = cookie.length();
      }
      return cookie.substring(start + 6, end);
    }
    return null;
  }

  /**
   * Shares the link's monitor with send(String, ...) and setNeedPing.
   */
  private synchronized void pingServer()
  {
    // needPing is cleared by every received message that has a header. A ping goes out only after
    // a full Pinger interval with no such message.
    if (!needPing) {
      return;
    }
    try {
      String uuid = UUID.generate();
      WmMessage requestMsg = WmMessage.createMessage(uuid, "wm.server:ping", 
                                           null, null, 
                                           3,
                                           null);
      send(requestMsg);
    } catch (Exception e) {
      JournalLogger.logDebugPlus(1, 3, 36);
    }
    // Rearms the flag so the next tick pings again unless a reply clears it first.
    setNeedPing(true);
  }

  /**
   * Receives a message from the connection and records the session id
   * sent by the server, if any.
   * 
   * @param	wait passed on to the underlying link
   * @throws com.wm.io.comm.CommException object
   * @return	An <code>IMessage</code> object
   */
  public IMessage receive(boolean wait) throws CommException
  {
    WmMessage result = (WmMessage)super.receive(wait);
    if (result != null) {
      IData hdr = result.getHeader();
      if (hdr != null) {
        
        String newSessionId = null;
        IDataCursor cursor = hdr.getCursor();
        /* The absence of key in header doesn't mean that sessionId from 
           previous communication is no longer valid.
         */
        if (cursor.first("Set-Cookie")) {
          newSessionId = getCookieId((String)cursor.getValue());
        }
        // Only a non-null id that differs from the current one replaces it. A reply without
        // Set-Cookie keeps the old id.
        if (newSessionId != null && !newSessionId.equals(sessionId)) {
          sessionId = newSessionId;
        }
        // Any reply that has a header counts as traffic and suppresses the next ping.
        setNeedPing(false);
      }
    }
    return result;
  }
  /**
   * Sends a command together with the session header.
   * @exception CommException in the event of a send problem
   */
  public synchronized void send(String id, String command, Properties parms,
                                 IData idoc) throws CommException
  {
    IData hdr = createHeader();
    WmMessage requestMsg = WmMessage.createMessage(id, command, 
                                                   hdr, idoc, 
                                                   3,
                                                   parms);
    send(requestMsg);
  }

  private synchronized void setNeedPing(boolean ping)
  {
    needPing = ping;
  }

  static class Pinger extends Thread {
    private final SessionSocketLink owner;
    long timeout;
    /**
     * 120000 ms is two minutes between checks.
     */
    private final static long DEFAULT_TIMEOUT = 120000; // ms
    public Pinger(SessionSocketLink owner)
    {
      this(owner, DEFAULT_TIMEOUT);
    }

    public Pinger(SessionSocketLink owner, long timeout)
    {
      this.owner = owner;
      this.timeout = timeout;
      
      System.out.println(new StringBuffer("Timeout Callback time set to ")
                         .append(timeout).append(" ms").toString());
    }

    public void run()
    {
     
      try {
        while (true) {
          Thread.sleep(timeout);
          owner.pingServer();
          // The flag starts false. The first tick therefore never pings, and the earliest ping
          // comes on the second tick.
          owner.setNeedPing(true);
        }
      } catch (InterruptedException ie) {
        System.out.println("Pinger Interrupted");
      }
    }
  }
}
