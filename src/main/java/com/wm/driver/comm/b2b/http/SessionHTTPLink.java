package com.wm.driver.comm.b2b.http;

import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.CommException;
import com.wm.security.TrustManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.UUID;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.comm.LinkParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Keeps a server session: connects on construction, follows the ssnid cookie and pings while idle.
 */
public class SessionHTTPLink extends HTTPLink
{
  private String id;  
  // read and written by the threads that run the exchanges
  private volatile String sessionId;

  private boolean needPing;
  private Pinger pinger;

  public SessionHTTPLink(LinkParameters linkInfo) throws CommException
  {
    super(linkInfo);

    id = new StringBuffer("session-http:").append(UUID.generate()).toString();

    // create a wmMessage and send it
    String uuid = UUID.generate();

    // Sent synchronously through transportMsg, not the threaded send, so a refused connect fails
    // the constructor.
    WmMessage requestMsg = WmMessage.createMessage(uuid,INIT_CMD,null,null,3,null);
    WmMessage replyMsg = transportMsg(requestMsg);

    CommException ce = replyMsg.getError();
    if (ce != null) {
      throw ce;
    }

    setEndPointInfo(replyMsg.getData());
    
    isConnected = true;

    // Checks every 120000 ms, i.e. two minutes.
    pinger = new Pinger(this,120000);
    // A daemon thread does not keep the JVM alive after the caller finishes.
    pinger.setDaemon(true);
    pinger.start();
  }

  /**
   * Disconnects from the HTTP backend.
   */
  public void disconnect()
  { 
    try {

      String uuid = UUID.generate();

      // Create a wmMessage and send it through the transport protocol       
      WmMessage requestMsg = WmMessage.createMessage(uuid,"wm.server:disconnect",null,null,3,null);

      transportMsg(requestMsg);

      isConnected = false;

      if (pinger != null) {
        pinger.interrupt();
      }

      // Reset data
      setNeedPing(false);
      pinger = null;
      basicAuth = null;
      host = null;
      sessionId = null;

    } catch(Exception e) {}
  }

  /**
   * Example: "ssnid=abc; Path=/" gives "abc". Without a ';' the value runs to the end, so
   * "ssnid=abc" also gives "abc". 6 is the length of "ssnid=".
   */
  private String getCookieId(String cookie) {

    if (cookie == null) return null;

    int len1 = cookie.indexOf("ssnid=");

    if (len1 >= 0) {
      int len2 = cookie.indexOf(";",len1+1);
      // the value runs to the next ';' or to the end of the header
      if (len2 < 0) len2 = cookie.length();
      return cookie.substring(len1+6,len2);
    } else {
      return null;
    }
  }


  /** 
   * used by pinger to make sure there is always communication with server to keep the session alive
   */
  private synchronized void pingServer()
  {
    if (!needPing) return;
    
    try {
      String uuid = UUID.generate();
      // Create a wmMessage and send it the transport protocol 
      WmMessage requestMsg = WmMessage.createMessage(uuid, 
                                                     "wm.server:ping", 
                                                     null, 
                                                     null, 
                                                     3,
                                                     null);
      WmMessage replyMsg = transportMsg(requestMsg);
      CommException ce = replyMsg.getError();
    } catch (Exception e1) {
      JournalLogger.log(3, 36);
    }

    // Re-armed after every ping, so an idle link is pinged on each tick.
    setNeedPing(true);
  }
  
  // make sure ping runs only if there was no other communicaiton since last ping
  private synchronized void setNeedPing(boolean val) {
    needPing = val;
  }

  /**
   * Same exchange as HTTPLink.transportMsg, plus session handling: sends the current ssnid cookie,
   * adopts a new one from Set-Cookie, and clears needPing on success.
   */
  protected WmMessage transportMsg(WmMessage msg) 
  {
    InputStream ipStream   = null;
    OutputStream opStream  = null;
    WmMessage result       = null;
    Object tmCredentials_old = TrustManager.getKeyAndChain();

    try {
     try {
      
      TrustManager.setKeyAndChain(sslCredentials);

      HttpURLConnection uc = com.wm.net.HttpURLConnection.getHttpURLConnection(createURL());

      // Create a data coder         
      IDataBinCoder idataCoder = new IDataBinCoder();

      uc.setDoOutput(true);

      // Add authorization header if present
      if (basicAuth != null) {
        uc.setRequestProperty("Authorization",Strings.cat("Basic ",basicAuth));
      }

      // Add cookie header if present
      if (sessionId != null) {
        uc.setRequestProperty("Cookie",Strings.cat("ssnid=",sessionId));
      }

      uc.setRequestProperty("Content-Type",idataCoder.getContentType());
      uc.setRequestProperty("Accept-Language",locale);

      opStream = uc.getOutputStream();

      idataCoder.encode(opStream,msg.getIData());

      ipStream = uc.getInputStream();

      IData returnData =  idataCoder.decode(ipStream);

      if (returnData == null) {
        throw new Exception("Transport Error: Unable to connect, incompatible remote endpoint"); 
      }

      result = WmMessage.createMessage(returnData);  

      String cookie = uc.getHeaderField("Set-Cookie");

      // Server sent a new cookie value in the response
      String newSessionId = getCookieId(cookie);

      // A response without ssnid keeps the current session id.
      if (newSessionId != null && !newSessionId.equals(sessionId)) { 
        sessionId = newSessionId;
      }

      // reset flag to say everything is up
      setNeedPing(false);

      if(!isValid) {
        if(linkListener != null) {
          // Notify the linklistener since we reconnected
          linkListener.linkReconnect();
        }
      }

      isValid = true;     

      WmMessage.checkForError(result);   
     }
     catch (IOException e) {

      isValid = false;
      
      // notify link listners of error and link status
      
      String errorMsg = e.getMessage();

      if (errorMsg != null) {
        if (errorMsg.indexOf("Invalid Session")  >= 0 ||
            errorMsg.indexOf("Authorization Required")  >= 0) 
        {
          // Do not notify link down if a session time out
           // Do Nothing
        } else {
          if (linkListener != null && isConnected) linkListener.linkDown();
        }
      } else {
        if (linkListener != null && isConnected) linkListener.linkDown();
      }

      CommException ce = new CommException(e);
  
      result = WmMessage.createCorelatedMessage(msg,null); 
      result.setError(ce);
     }
     catch(Throwable ioe) {

      isValid = false;
      
      CommException ce = new CommException(ioe);

      result = WmMessage.createCorelatedMessage(msg,null);       
      result.setError(ce);
     }
    }
    catch(Throwable t) {
      // failures while building the error reply are ignored
    }

    TrustManager.setKeyAndChain(tmCredentials_old);

    if (ipStream != null) {try {ipStream.close();}catch (IOException e){}}
    if (opStream != null) {try {opStream.close();}catch (IOException e){}}
    return result;
  }

  /** 
   * a inner class which does the pinging of the server after each timeout interval if there is no other communication
   * with the server in between. 
   */
  static class Pinger extends java.lang.Thread 
  {  
    private final SessionHTTPLink link;
    
    long timeout; 

    public Pinger (SessionHTTPLink link)
    {
      this(link,120000);
    }

    public Pinger (SessionHTTPLink link,long timeout)
    {
      super("SessionHTTPLink:Pinger");
 
      this.link = link;
      this.timeout = timeout;
    }

    public void run()
    {
      while( true ) {
        try {
          Thread.sleep(timeout);
          link.pingServer();
          // Marks a ping as due. Any successful exchange before the next tick clears it and skips
          // that ping.
          link.setNeedPing(true);
        } catch ( InterruptedException e ) {
          break;
        }
      }
    }
  }
}
