package com.wm.driver.comm.b2b.http;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.driver.comm.b2b.WmSecurityContext;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.IMessage;
import com.wm.security.TrustManager;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.Strings;
import com.wm.util.UUID;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.comm.LinkParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class implements the {@link com.wm.io.comm.ILink ILink} interface
 * for queuing WmMessage objects.
 */
public class HTTPLink implements ILink
{

  /**
   * SERVER_VERSION_KEY and RPC_VERSION_KEY are the only keys setEndPointInfo copies from a server
   * reply into the link arguments.
   */
  protected static final String INIT_CMD = "wm.server:connect";  protected static final String SERVER_VERSION_KEY = "$version";   protected static final String RPC_VERSION_KEY = "$rpc2ver";
  final static boolean log = false; 
  static{
	// URL.setURLStreamHandlerFactory may be called only once per JVM. A second call throws an
	// Error, which the catch below swallows along with a failed class lookup.
	String useURLFactory = Config.getProperty("false", "watt.net.useURLFactory");
	if (useURLFactory.equalsIgnoreCase("true")) {
		try {
			Class factoryClass = Class.forName("com.wm.net.URLStreamHandlerFactory");
			if (factoryClass != null) {
				URL.setURLStreamHandlerFactory((URLStreamHandlerFactory)factoryClass.newInstance());
			}
		} catch (Throwable t) {
		}
	} else {
		Config.setProtocolPath();
	}
  }

  /* Keep unique ids for links, to see who is who easily */  
  private String id;

  /* base64 encoded security credentials */
  protected String basicAuth;

  protected String locale;

  /* Trust manager credentials */
  protected Object sslCredentials;

  protected LinkParameters linkParms = null;

  /* ILinkListener for HTTPLink */
  protected ILinkListener linkListener;

  // set by the exchange threads and read by others
  protected volatile boolean isValid;   
  protected boolean isConnected;

  protected String host;
  protected int port;

  protected HttpURLConnection link; 

  // The message queue to hold messages from the server
  protected RequestStore outGoingRequestStore = new RequestStore(11);
  protected boolean isSecure = false;   

  /**
   * Any failure here marks the link invalid and rethrows as CommException. The listener can only
   * be set through setLinkListener, so the linkDown call in the catch finds it null.
   */
  public HTTPLink(LinkParameters linkParms) throws CommException
  {
    super();

    try {
      this.linkParms = linkParms;

      // each link must have a unique ID
      id = new StringBuffer("http:").append(UUID.generate()).toString();

      WmSecurityContext secContext = (WmSecurityContext)linkParms.getSecurityContext();

      if(secContext != null) {
        String user = secContext.getUser();
        String password = secContext.getPassword();
        
        // create Basic Auth from user and password, if user specified
        if(user != null && user.length() > 0) {
          // Basic credentials are Base64 of "user:password", e.g. user "a", password "b" gives
          // "YTpi". A null password still yields "user:", and an empty or null user sends no
          // Authorization header.
          basicAuth = password != null ? Base64.encode(Strings.cat(user,":",password)) : Base64.encode(Strings.cat(user,":"));
        } else {
          basicAuth = null;
        }

        sslCredentials = secContext.getSSLCredentials();

        if(sslCredentials != null) {
          TrustManager.setKeyAndChain(sslCredentials);
        }
      }

      Properties linkProps = linkParms.getArgs();      
      
      // A missing "secure" argument gives new Boolean(null), which is false. Only "true" in any
      // case selects https.
      isSecure = new Boolean((String) linkProps.get("secure")).booleanValue();
      locale = (String) linkProps.get("locale");

      if(locale == null) {
        locale = Locale.getDefault().toString();
      }
      
      // split the URL into host/port     
      parseLink(linkParms.getURL());

      // final touches ...
      isConnected = true;

    } 
    catch(Exception e) 
    {
      isValid = false;
      
      // Notify the linklistener
      if(linkListener != null) linkListener.linkDown();

      throw new CommException(e);
    }
  }

  /**
   * Protected method to send a WmMessage to the backend server. 
   *
   * @param msg the message to be sent
   */ 
  protected void send(WmMessage msg) throws CommException
  {
    // Each message gets its own thread, so replies reach outGoingRequestStore in completion order,
    // not send order.
    new Thread(new HTTPSendReceive(this,msg),"HTTPSendReceive").start();
  }

  /**  
   * create a http header
   */  
  private IData createHeader()
  {
    IData hdr = IDataFactory.create();
    IDataCursor cr = hdr.getCursor();

    cr.insertAfter("MessageType","SocketMessage");  
    cr.destroy();

    return hdr;
  }

  protected URL createURL() throws MalformedURLException
  {
    // choose the " http " or " https " prefix from isSecure
    String sUrl;
    URL url;

    if (isSecure) {
      sUrl = Strings.cat("https://",host,":",String.valueOf(port),"/wm-message");
    } else {
      sUrl = Strings.cat("http://",host,":",String.valueOf(port),"/wm-message");
    }
    
    url = new URL(sUrl);
    return url;
  }

  /* 
   * Disconnects from the HTTP backend.
   * It is not really a disconnect (since there is no persistent link in HTTP)
   * but just marks the link as disconnected and notifies the link listener.
   */
  public void disconnect()
  { 
    try {
    
      isConnected = false;

      // Notify the linklistener
      if(linkListener != null) linkListener.linkDown();
    } 
    catch(Exception e) {}
  }

  /**
   * Returns the unique id of this link.
   *
   * @return the link id
   */ 
  public String getId()
  {
    return id;
  }

  public ILinkParameters getLinkInfo()
  {
    return linkParms;
  }

  public boolean isValid()
  {
    return isValid;
  }

  /**
   * The value must be "host:port", e.g. "srv:5555". Tokens after the port are ignored, and
   * StringTokenizer skips empty fields, so "srv::5555" parses the same.
   */
  protected void parseLink(String link) throws MalformedURLException
  {
    StringTokenizer st = new StringTokenizer(link,":");

    int count = st.countTokens() - 2; // host and port mandatory

    if(count < 0) {
      throw new MalformedURLException("not enough fields");
    }

    host = st.nextToken();

    try {
      port = Integer.parseInt(st.nextToken());
    }    
    catch(NumberFormatException nfe) { 
      throw new MalformedURLException("incorrect port number");
    }
  }

  /**
   * With poll set, returns null at once when nothing is queued. Otherwise getMessage(0) waits with
   * no time limit until a reply is put.
   */
  public IMessage receive (boolean poll) throws CommException
  {
    if (poll){
      if (!outGoingRequestStore.isMessageAvailable())
        return null; 
    }

    // block until a messages arrives and return it. 
    return (IMessage)(outGoingRequestStore.getMessage(0));
    
  }


  public void send(String id, String cmd, Properties props, IData data) 
       throws CommException 
  {

      // Create a wmMessage and send it
      WmMessage requestMsg = WmMessage.createMessage(id, cmd, null, data, 3, props);

      send(requestMsg);
  }

 /**
   * Sets connection specific parameters of this link. For WM backends that
   * already contain information on server version, it is set from
   * endPointData. Only the keys $version and $rpc2ver are copied into the {@link
   * com.wm.util.comm.LinkParameters LinkParameters}.
   *
   * @param endPointData IData document containing specific connection
   * parameters of the link.
   */
  protected void setEndPointInfo(IData endPointData) {
    // A null reply leaves the arguments untouched. Present keys overwrite earlier values.
    if (endPointData == null) return;

    Properties linkProps = linkParms.getArgs();

    if (linkProps != null) {
      IDataCursor cr = endPointData.getCursor();

      if (cr.first(SERVER_VERSION_KEY)) {
        linkProps.put(SERVER_VERSION_KEY, cr.getValue());
      }
      if (cr.first(RPC_VERSION_KEY)) {
        linkProps.put(RPC_VERSION_KEY, cr.getValue());
      }
      cr.destroy();
    }
  }


  public void setLinkListener(ILinkListener cl)
  {
    this.linkListener = cl;
  }

  /**
   * Returns a reply even on failure: transport errors become a reply correlated to msg carrying a
   * CommException. The result is null only if building that error reply itself fails.
   */
  protected WmMessage transportMsg(WmMessage msg)
  {
    InputStream ipStream   = null;
    OutputStream opStream  = null;
    WmMessage result       = null;
    // The previous credentials are restored after the request whatever happens, because every
    // failure is caught before the restore.
    Object tmCredentials_old = TrustManager.getKeyAndChain();

    try {
     try {

      TrustManager.setKeyAndChain(sslCredentials);

      HttpURLConnection uc = com.wm.net.HttpURLConnection.getHttpURLConnection(createURL());

      // Create a data coder         
      IDataBinCoder idataCoder = new IDataBinCoder();

      // Output must be enabled before getOutputStream is called, or the body cannot be written.
      uc.setDoOutput(true);

      // Add authorization header if present
      if (basicAuth != null) {
        uc.setRequestProperty("Authorization", Strings.cat("Basic ",basicAuth));
      }

      uc.setRequestProperty("Content-Type",idataCoder.getContentType());
      uc.setRequestProperty("Connection","keep-alive");
      uc.setRequestProperty("Accept-Language",locale);

      opStream = uc.getOutputStream();

      idataCoder.encode(opStream,msg.getIData());

      ipStream = uc.getInputStream();

      IData returnData =  idataCoder.decode(ipStream);

      // A null decode means the peer did not answer in the expected binary form. It reaches the
      // Throwable branch below.
      if (returnData == null) {
        throw new Exception("Transport Error: Unable to connect, incompatible remote endpoint"); 
      }

      result = WmMessage.createMessage(returnData);

      // isValid is false before the first success and after any failure, so this signals recovery.
      if(!isValid) {
        if(linkListener != null) {
          // Notify the linklistener since we reconnected
          linkListener.linkReconnect();
        }
      }

      isValid = true;   

      // Anything thrown here lands in the Throwable branch, which marks the link invalid again and
      // replaces the result with an error reply.
      WmMessage.checkForError(result);          
     }      
     catch (IOException e) {

      isValid = false;
      
      // notify link listners of error and link status
      
      String errorMsg = e.getMessage();

      // Session expiry or missing authorization is not treated as a dead link. Other I/O failures
      // fire linkDown only while the link counts as connected.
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
     catch(Throwable t) {

      isValid = false;
      
      CommException ce = new CommException(t);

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
   * Non-static, so run() queues into the enclosing link's store.
   */
  class HTTPSendReceive implements Runnable {
  
    HTTPLink link = null;
    WmMessage msg = null;

    public HTTPSendReceive(HTTPLink link,WmMessage msg) {

      this.link = link;      
      this.msg = msg;
    }
    
    public void run()
    {
      IMessage replyMsg = link.transportMsg(msg);

      // Queue it for the engine
      outGoingRequestStore.putMessage(replyMsg);        
    }
  }
}
