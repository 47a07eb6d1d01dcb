package com.wm.app.b2b.client;

import com.wm.app.b2b.client.resources.AccessExceptionBundle;
import com.wm.app.b2b.client.resources.ServiceExceptionBundle;
import com.wm.app.b2b.util.KeyInfo;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.net.NetURLConnection;
import com.wm.security.TrustManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataCoder;

import java.applet.Applet;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Locale;

/**
Client context for invoking services on a server.
*/
public 
class Context extends BaseContext {
  
  //
  // CONSTANTS
  //
  private static final boolean debug = false;

  /**
   * Ping failed
   */
  public static final int CONTXT0003 = 9;

  public static final int CONTXT0004 = 10;

  /**
   * Failed to determine if the IS host is a partner
   */
  public static final int CONTXT0005 = 11;

  /**
   * Failed to determine if the IS host is a partner
   */
  public static final int CONTXT0006 = 12;

  /**
   * Failed disconnect
   */
  public static final int CONTXT0007 = 13;

  /**
   * Ping thread timeout
   */
  public static final int CONTXT0008 = 14;

  /**
   * Ping the server.
   */
  public static final int CONTXT0009 = 15;

  /**
   *    Max number of bind failures for a single invoke
   */
  static final int MAX_BIND_FAILURES = 3;

  //
  // INSTANCE MEMBERS
  //
  /**
   * thread that periodically pings the server
   */
  protected Pinger pinger;

  protected boolean isApplet;

  /**
   * Does the server need a ping to avoid a time out?
   */
  protected boolean needPing = true;

  protected String sessionId;
  protected Query query;

  private String partner = System.getProperty("watt.server.partner", "");

  private double serverVersion;

  //
  // INITIALIZER
  //
  /**
   * Create a Context object with the default RPC type.
   * Multiple invocations to connect() will cause errors.
   * 
   */
  public Context() {
    // This defaults to RPC type 1. connect switches it to 3 for servers at version 3.5 or later.
    this(1);
  }

  /**
   * Create a Context of the indicated RPC type.
   *
   * @param rpcType type of RPC.
   */
  public Context(int rpcType) {
    super(rpcType);

    // The property may hold "host:port". Only the host is kept so it compares with server hosts,
    // so "hub:5555" becomes "hub". The empty default stays empty.
    int colon = partner.indexOf(":");
    if (colon != -1)
      partner = partner.substring(0, colon);
  }

  //
  // PUBLIC METHODS
  //
  /**
   * Create a new Context.  Connect up with the
   * server named by the applet's parameters.
   *
   * @param applet The applet that created this new Context.
   * @exception ServiceException Any errors which result from creating this
   * new Context.
   */
  public Context(Applet applet) throws ServiceException {
    this();
    appletSetup(applet);
  }

  /**
   * Set up this Context from the applet's parameters and connect
   * to the server they name. Called by constructors.
   *
   * @param applet The applet that created this new Context.
   * @exception ServiceException Any errors which result from creating this
   * new Context.
   */
  public void appletSetup(Applet applet) throws ServiceException {
    isApplet = true;
    // Applet setup marks the handlers as set, so invoke skips loadWmHandler.
    handlerSet = true;

    setFixedUri(applet.getParameter("FIXEDURI"));

    // check if secure specified
    String secure = applet.getParameter("SECURE");
    // "true" in any case or "1" enables SECURE, and any other value disables it. When the
    // parameter is absent, the setting is left unchanged.
    if (secure != null)
      setSecure(secure.equalsIgnoreCase("true") || secure.equals("1"));

    String server = applet.getParameter("SERVER");

    // check for server user and password
    String suser = applet.getParameter("SERVERUSER");
    String spass = applet.getParameter("SERVERPASS");
    // Without a SERVER parameter, no connection is made.
    if (server != null)
      connect(server, suser, spass);
  }

  private synchronized void checkError(IData data) 
	throws ServiceException {
    if (data == null)
      return;

    throwIfError(data);
  }

  private synchronized void checkError(Values data) 
	throws ServiceException {
    if (data == null)
      return;

    throwIfError(data);
  }

  private boolean checkPartnerConnection(String server) {
    int colon = server.indexOf(":");
    if (colon != -1)
      server = server.substring(0, colon);

    // This returns true outside partner mode, on an exact host-name match, or when the server or
    // any load-balanced host resolves to the partner's address. Lookup failures are logged and
    // count as no match.
    boolean found = false;

    // if we're not in partner mode, we get by this check
    if (!KeyInfo.isPartner())
      found = true;
    // if we're connecting to the partner, we get by
    else if (server.equals(partner))
      found = true;
    else {
      try {
	InetAddress partnerI = InetAddress.getByName(partner);

	try {
	  InetAddress serverI = InetAddress.getByName(server);
	  if (serverI.equals(partnerI)) 
	    found = true;
	} catch (UnknownHostException e) {
	  JournalLogger.logError(CONTXT0005, 36, server);
	}
	if (!found) {
	  // check load-balanced servers too
	  if (gServers != null) {
	    Values[] hosts = (Values[])gServers.get("hosts");
	    // The scan stops at the first host that resolves to the partner address. Hosts that fail
	    // to resolve are skipped.
	    for (int i = 0; !found && (i < hosts.length); i++){
	      try {
		String h = (String)hosts[i].get("host");
		if (partnerI.equals(InetAddress.getByName(h)))
		  found = true;
	      } catch (UnknownHostException e){
		// ok
	      }
	    }
	  }
	}
      } catch (UnknownHostException e) {
	// If the partner host itself cannot be resolved, the check fails.
	JournalLogger.logError(CONTXT0006, 36, partner);
      }
    }

    return found;
  }

  /** 
   * Clean up any connection. This calls cleanupSession(),
   * nulls the sessionId and stops the pinger.
   */
  public synchronized void cleanUpConnection() {
    // This does nothing when not connected. Interrupting the pinger ends its sleep loop.
    if(connected){
      cleanupSession();
      sessionId = null;
      if (pinger != null)
	pinger.interrupt();
      pinger = null;
    }
  }

  /* (non-Javadoc)
   * @see com.wm.app.b2b.client.BaseContext#clusterAbort()
   */
  protected void clusterAbort() throws Exception {
    throw new ServiceException(ServiceExceptionBundle.class,
			       ServiceExceptionBundle.SVC_FAILED_CLUSTER_INVOKE, "");  
  }

  /* (non-Javadoc)
   * @see com.wm.app.b2b.client.BaseContext#clusterCleanupConnection()
   */
  protected void clusterCleanupConnection() {
    cleanUpConnection();
  }

  /* (non-Javadoc)
   * @see com.wm.app.b2b.client.BaseContext#clusterConnect(java.lang.String, byte[], java.lang.String, java.lang.String)
   */
  protected int clusterConnect(String server, byte[] certAuth,
			       String basicAuth, String sessionID) {
    // This returns 1 on success and 2 on any failure. The session id and basic auth are set before
    // connect so the connect request carries them.
    int result = 1;
    this.sessionId = sessionID;
    this.basicAuth = basicAuth;
    try {
      connect(server);
    } catch (ServiceException e) {
      result = 2;
    } catch (Exception e) {
      result = 2;
    }

    return result;
  }

  /* (non-Javadoc)
   * @see com.wm.app.b2b.client.BaseContext#clusterDisconnect()
   */
  protected void clusterDisconnect() {
    Values in = new Values();
    in.put("persist", "persist");
    disconnect(in);
  }

  /* (non-Javadoc)
   * @see com.wm.app.b2b.client.BaseContext#clusterSvcInvoke(java.lang.String, java.lang.String, com.wm.data.IData)
   */
  protected IData clusterSvcInvoke(String ifc, String svc, IData in) throws Exception {
    String redirSrv = null;
    IData result;
    try {
      result = invoke(ifc, svc, in, false);
      return result;
    } catch (ServiceException e) {
		
      result = IDataFactory.create(2);
      String exactError = "";
      String exactErrorType = "";
      String temp = e.getMessage();
            
      // A message-less exception cannot be classified, so it is rethrown as is.
      if (e.getMessage() == null)
	throw e;        // Not a ServiceException I know how to handle
      // The message is lowercased, so every pattern below must be written in lowercase.
      // Connection-type failures return cmresult 3 instead of throwing.
      exactError = (e.getMessage()).toLowerCase();                                      
      exactErrorType = e.getErrorType();
            
      // connection failures are reported with cmresult 3
      if (exactError.indexOf("server unreachable") != -1) {
	ValuesEmulator.put(result, "cmresult", Integer.toString(3) );
	return result;
      }                
      if (exactError.indexOf("connection reset") != -1) {
	ValuesEmulator.put(result, "cmresult", Integer.toString(3) );
	return result;
      }
      if (exactError.indexOf("connection closed") != -1) {
	ValuesEmulator.put(result, "cmresult", Integer.toString(3) );
	return result;                                    
      }
      if (exactError.indexOf("java.net.connectexception") != -1) {
	ValuesEmulator.put(result, "cmresult", Integer.toString(3) );
	return result;                                    
      }
      if (exactError.indexOf("java.net.socketexception") != -1) {
	ValuesEmulator.put(result, "cmresult", Integer.toString(3) );
	return result;                                    
      }
      if (exactError.indexOf("bac.0006.0023") != -1) {
	ValuesEmulator.put(result, "cmresult", Integer.toString(3) );
	return result;                                    
      }
      if (exactError.indexOf("connection refused") != -1) {
	ValuesEmulator.put(result, "cmresult", Integer.toString(3) );
	return result;                                    
      }
      // The error type is checked as well, for connection failures whose message names none of the
      // patterns above.
      if (exactErrorType != null) {
	int connectIndex = exactErrorType.indexOf("java.net.ConnectException");
	int socketIndex  = exactErrorType.indexOf("java.net.SocketException");
	if ((connectIndex!=-1) || (socketIndex!=-1)) {
	  ValuesEmulator.put(result, "cmresult", Integer.toString(3) );
	  return result;
	}
      }
                
      // A redirect yields cmresult 4 with the target in cmresultStr. A redirect without a target
      // falls back to cmresult 3.
      int redirIndex = exactError.indexOf("redirected");
                    
      if (redirIndex != -1) {
	redirSrv = e.getRedir();

	if (redirSrv == null) {
	  ValuesEmulator.put(result, "cmresult", Integer.toString(3) );
	  return result;
	}
	// redirected: report the server to redirect to
	ValuesEmulator.put(result, "cmresult", Integer.toString(4) );
	ValuesEmulator.put(result, "cmresultStr", redirSrv );
	return result;
      }
      // Errors that are neither connection failures nor redirects reach the caller unchanged.
      throw e;
    }
  }

  /* (non-Javadoc)
   * @see com.wm.app.b2b.client.BaseContext#clusterSvcInvoke(java.lang.String, java.lang.String, com.wm.util.Values)
   */
  protected Values clusterSvcInvoke(String ifc, String svc, Values in)
    throws Exception {
    IData id = null;
    if (in != null) {
      id = in.getIData();
    }
    IData res = clusterSvcInvoke(ifc, svc, id);
    if (res != null && !(res instanceof Values)) {
      return Values.use(res);
    }
    return (Values)res;
  }

  /**
   * Connect to a server.
   *
   * @param server The "host:port" of the connecting server.
   * @exception ServiceException
   */
  public void connect(String server) throws ServiceException {

    // default server version until the server reports its own
    serverVersion = 2.0;

    if (connected)
      throw new ServiceException(ServiceExceptionBundle.class,
				 ServiceExceptionBundle.SVC_ALREADY_CONED, "");
    if (server == null)
      throw new ServiceException(ServiceExceptionBundle.class,
				 ServiceExceptionBundle.SVC_INVALID_SVR_SETTING, "");

    // The server is stored before the connect request. invoke may overwrite it when the response
    // arrives on another port.
    this.server = server;

    // Connect to server
    Values send = new Values();
    Values data = null;
    // 0: no redirects allowed, 1: one redirect allowed
    if (gAllowRedir == NO_REDIR)
      send.put("noRedir", "noRedir");
    else if (gAllowRedir == ONE_REDIR)
      send.put("oneRedir", "oneRedir");

    // Version 4 is used for the connect request itself. The server's $rpc2ver, or the 3.0 rule
    // below, replaces it.
    setRpc2Ver(4);

    // isConnect is true because connected is still false at this point.
    data = invoke("wm.server", "connect", send, true);

    if (data == null)
      throw new ServiceException(ServiceExceptionBundle.class,
				 ServiceExceptionBundle.SVC_TRANSPORT_ERROR, "");
    checkError(data);

    // Any $result other than "ok", including a missing one, ends in the AccessException below.
    String auth = data.getString("$result");
    if (auth != null && auth.equals("ok")) {
      String s = data.getString("$version");
      if (s != null) {
	try {
	  // An unparsable $version keeps the 2.0 default set at entry.
	  serverVersion = Double.valueOf(s).doubleValue();
	} catch (NumberFormatException e) {
	  // whoops, bad number format
	}
      }
      String s2 = data.getString("$rpc2ver");
      if (s2 != null) {
	int i;
	try {
	  // An unparsable $rpc2ver is passed on as -1.
	  i = Integer.parseInt(s2);
	} catch (NumberFormatException e) {
	  // whoops, bad number format
	  i = -1;
	}
	setRpc2Ver(i);
      } else if (serverVersion == 3.0) {
	// 3.0 servers use RPC2 version 6
	setRpc2Ver(6);
      }

      // use RPC type 3 if the server supports it
      if (serverVersion >= 3.5 && rpc_type == RPC_BIN)
	rpc_type = RPC_IDAT;
      else if (serverVersion < 3.5 && rpc_type == RPC_IDAT)
	rpc_type = RPC_BIN;

      // pick the binary version the server supports
      if (serverVersion >= 4.0)
	setBinVer(2);
      else
	setBinVer(1);

      setServers((Values)data.get("$members"));

      // A failed partner check throws before the old pinger is stopped and before connected is
      // set.
      if (!checkPartnerConnection(server))
	throw new ServiceException(ServiceExceptionBundle.class,
				   ServiceExceptionBundle.SVC_SVR_NOT_PARTNER, "");

      // nuke the old pinger
      if (pinger != null) 
	pinger.interrupt();

      // construct the new pinger
      try {
	// The ping interval is a third of the server's $timeout in ms, so 1800000 gives 600000. A
	// missing or unparsable $timeout throws, which leaves the 120000 ms default.
	pinger = 
	  new Pinger(this, Long.parseLong(data.getString("$timeout")) / 3);
      } catch (Exception e) {
	pinger = new Pinger(this);
      }
      // A daemon thread does not keep the JVM alive after the caller finishes.
      pinger.setDaemon(true);
      pinger.start();

      // connected is set last, so any throw above leaves the Context unconnected and connect() can
      // be retried.
      connected = true;
      return;
    }

    throw new AccessException(AccessExceptionBundle.class, 
			      AccessExceptionBundle.NOT_AUTH_USE_SERVER, "");
  }

  private void connect(String server, String certificate)
    throws ServiceException {
    throw new ServiceException(ServiceExceptionBundle.class,
			       ServiceExceptionBundle.SVC_NOT_IMPL, "");
  }

  /**
   * Connect to a server.
   *
   * @param server The "host:port" of the connecting server.
   * @param user Username
   * @param pass Password
   * @exception ServiceException
   */
  public void connect(String server, String user, String pass)
    throws ServiceException {

    // Credentials are set first so both the first attempt and the retry carry them.
    setAuthentication(user, pass);
    try {
      connect(server);
    } catch (ServiceException se) {
      // When gRetryServer is set, the two servers swap: the retry server is tried and the failed
      // one is kept as the next fallback. A second failure propagates.
      if (gRetryServer == null)
	throw se;
      String connectServer = gRetryServer;
      gRetryServer = server;
      connect(connectServer);
    }
  }

  /**
   * Connect to a server with a certificate. Not implemented; always throws.
   *
   * @param server The "host:port" of the connecting server.
   * @param certificate 
   * @exception ServiceException
   */
  public void connect(String server, byte[] certificate)
    throws ServiceException {
    throw new ServiceException(ServiceExceptionBundle.class,
			       ServiceExceptionBundle.SVC_NOT_IMPL, "");
  }

  /**
   * Disconnect from server.
   */
  public synchronized void disconnect() {
    // This overload is synchronized, but the Values overload it calls is not.
    disconnect((Values)null);
  }

  /**
   * Disconnect from server.
   */
  public void disconnect(Values in) {
    if (connected) {
      try {
	invoke("wm.server", "disconnect", in, false);
      } catch (ServiceException e) {
	// A ConnectException cause means the server is already gone, so it is not logged.
	if (!(e.getOriginalException() instanceof java.net.ConnectException))
	  JournalLogger.logError(CONTXT0007, 36, e);
      }
      // Local cleanup runs even when the disconnect request failed.
      cleanUpConnection();
    }
  }

  /**
   * Marks this Context as connected without contacting the server.
   * Used when the connection between the client and server is
   * maintained by special handlers.
   */
  public void fakeConnect() {
    // No request is sent, no pinger is started and serverVersion is not set.
    connected = true;
  }

  /**
   * Exceptions from disconnect are swallowed during finalization.
   */
  protected void finalize() throws Throwable {
    try {
      disconnect();
    } catch (Exception e) {
      return;
    }
  }

  private String getCookieId(String s) {
    if (s == null)
      return null;

    // The value is taken from "ssnid=" up to the next ';' or the end, so "ssnid=abc; Path=/" gives
    // "abc". A missing header or missing ssnid gives null.
    int len = s.indexOf("ssnid=");
    if (len >= 0) {
      int len2 = s.indexOf(";", len + 1);
      if (len2 < 0)
	len2 = s.length();
      return s.substring(len + 6, len2);
    }
    return null;
  }

  /**
   * Get the namespace for this Context.
   *
   * @return The namespace.
   *
   * @see com.wm.lang.ns.Namespace
   */
  public Namespace getNamespace() {
    return getQuery().getNamespace();
  }

  /**
   * Provides access to the Query object.
   * This is not a clone of Query, it is used directly.
   */
  public Query getQuery() {
    // The Query is created once and then shared, not copied.
    if (query == null)
      query = new Query(this);

    return query;
  }

  /**
   * Get the version number of the server the client is connected to.
   *
   * @return The version number.
   * @exception ServiceException The client is not connected.
   */
  double getServerVersion() throws ServiceException {
    if (isConnected())
      return serverVersion;
    else
      throw new ServiceException(ServiceExceptionBundle.class,
				 ServiceExceptionBundle.SVC_CON_FIRST, "");
  }

  /**
   * Invoke a service using the <code>IData</code> interface given the service name as a <code>NSName</code> object and a <code>IData</code> object containing the service input.
   * Typically, the input IData object would be a Values instance.
   * If an instance of <code>Values</code> is used to hold the input, then the
   * resulting <code>IData</code> could be an instance of <code>Values</code> containing the
   * the service output or error.
   *
   * @param svcName The service name as a wm.lang.ns.NSName.
   * @param data The input data as a com.wm.data.IData
   * @return The output data as com.wm.data.IData
   * @see com.wm.lang.ns.NSName
   * @see com.wm.data.IData
   * @see com.wm.util.Values
   * @exception ServiceException Error during invocation.
   */
  public IData invoke(NSName svcName, IData data) throws ServiceException {
    return invoke(svcName.getInterfaceName().toString(), svcName.getNodeName().toString(), data);
  }

  /**
   * Invoke a service using the old <code>Values</code> interface given the service name as a <code>NSName</code> object and a <code>Values</code> object 
   * containing the service input.
   *
   * @param svcName The service name as a wm.lang.ns.NSName
   * @param data The input data as a wm.util.Values
   * @return The output data as wm.util.Values
   * @see com.wm.lang.ns.NSName
   * @see com.wm.util.Values
   * @exception ServiceException Error during invocation.
   */
  public Values invoke(NSName svcName, Values data) throws ServiceException {
    return invoke(svcName.getInterfaceName().toString(), svcName.getNodeName().toString(), data);
  }

  /**
   * Invoke a service using the <code>IData</code> interface given the interface name,
   * service node name, and a <code>IData</code> object containing the service input. 
   * Typically, the input IData object would be a Values instance.
   * If an instance of <code>Values</code> is used to hold the input, then the
   * resulting <code>IData</code> could be an instance of <code>Values</code> containing the
   * the service output or error.
   *
   * @param ifc The full interface name.
   * @param svc The service node name.
   * @param data The input data.
   * @return The output data.
   * @see com.wm.data.IData
   * @exception ServiceException Error during invocation.
   */
  public IData invoke(String ifc, String svc, IData data)
    throws ServiceException {
    // Only clustered setups that allow redirects go through clusterInvoke. Its
    // non-ServiceException failures are wrapped.
    if (isClusteredEnv() && gAllowRedir != NO_REDIR) {
      try {
	return clusterInvoke(getServers(), sessionId, server, 6, ifc, svc, data);
      } catch (ServiceException e) {
	throw e;
      } catch (Exception e) {
	throw new ServiceException(e);
      }
    } else {
      return invoke(ifc, svc, data, false);
    }
  }

  /**
   * Invoke a service using the <code>IData</code> interface given the interface name,
   * service node name, and a <code>IData</code> object containing the service input. 
   * If <code>isConnect</code> is true, the invoke will happen regardless of 
   * the connected state of the <code>Context</code>.
   *
   * Typically, the input IData object would be a Values instance.
   * If an instance of <code>Values</code> is used to hold the input, then the
   * resulting <code>IData</code> could be an instance of <code>Values</code> containing the
   * the service output or error.
   *
   * @param ifc The full interface name.
   * @param svc The service node name.
   * @param data The input data.
   * @param isConnect if true, invoke regardless of connected state.
   * @return The output data.
   * @see com.wm.data.IData
   * @exception ServiceException Error during invocation.
   */
  public IData invoke(String ifc, String svc, IData data, boolean isConnect)
    throws ServiceException {
    // The connect request skips this check because it runs before connected is set.
    if (!isConnect)
      checkConnection();

    IData result = null;
    URLConnection uc = null;

    Coder valCoder = null;
    IDataCoder idataCoder = null;
    Object coder;

    // install the URL handlers unless already set
    if (!handlerSet)
      loadWmHandler();

    // The caller's key and chain are saved here and put back in the finally block. gSSLCredentials
    // therefore applies only while this request is in flight, on every attempt.
    Object savedCredentials = TrustManager.getKeyAndChain();
    boolean retry;
    int bindFailures = 0;

    // Each pass sends one request. Only a BindException sets retry, so at most MAX_BIND_FAILURES
    // (3) attempts are made, and the third bind failure throws instead of looping again.
    do {
      InputStream ipStream = null;
      OutputStream opStream = null;
      retry = false;

      coder = getCoder();
      if (coder instanceof Coder)
	valCoder = (Coder)coder;
      else
	idataCoder = (IDataCoder)coder;

      // FileNotFoundException, EOFException, BindException and ConnectException are all
      // IOExceptions. Their catches must stay ahead of the general IOException catch, or they
      // would never be reached.
      try {
	TrustManager.setKeyAndChain(gSSLCredentials);

	uc = getURLConnection(ifc, svc);

	// Basic authorization
	if (basicAuth != null && fixedUri == null)
	  uc.setRequestProperty("Authorization", Strings.cat("Basic ", basicAuth));

	// ssnid stuff
	if (sessionId != null)
	  uc.setRequestProperty("Cookie", Strings.cat("ssnid=", sessionId));

	opStream = uc.getOutputStream();

	if (valCoder != null) {
	  uc.setRequestProperty("Content-Type", valCoder.getContentType());
	  valCoder.encode(opStream, Values.use(data));
	} else {
	  uc.setRequestProperty("Content-Type", idataCoder.getContentType());
	  idataCoder.encode(opStream, data);
	}

	if (locale != null)
	  uc.setRequestProperty("Accept-Language", locale);
	else
	  uc.setRequestProperty("Accept-Language", Locale.getDefault().toString());

	if (locale != null)
	  uc.setRequestProperty("Accept-Language", locale);
	else
	  uc.setRequestProperty("Accept-Language", Locale.getDefault().toString());

	ipStream = uc.getInputStream();

	// check for server change due to clustering
	if (this.server.indexOf(new Integer(uc.getURL().getPort()).toString()) == -1) {
	  this.server =
	    new StringBuffer(uc.getURL().getHost()).append(":").append(uc.getURL().getPort()).toString();
	}

	// The casts assume the connection comes from the installed handlers.
	String respMessage = ((NetURLConnection)uc).getResponseMessage();
	// the server rejects RPC versions it does not support
	if (respMessage.indexOf("Unsupported RPC") >= 0) {
	  throw new AccessException(((NetURLConnection)uc).getResponseMessage());
	}
	if (valCoder != null)
	  result = valCoder.decode(ipStream);
	else {
	  result = idataCoder.decode(ipStream);
	}

	// A null decode result fails only when clustered. Otherwise the null goes on to checkError,
	// which ignores it, and is returned.
	if (result == null && isClusteredEnv())
	  throw new ServiceException(ServiceExceptionBundle.class,
				     ServiceExceptionBundle.SVC_SVR_UNREACHABLE, "");
		
      } catch (FileNotFoundException e) {
        // file was not found on a 404. this is most likely caused by an invalid session
        throw new ServiceException(ServiceExceptionBundle.class,
				   ServiceExceptionBundle.SVC_SESSION_EXPIRED, "");
      } catch (EOFException e) {
        // treated as an expired session
        throw new ServiceException(ServiceExceptionBundle.class,
				   ServiceExceptionBundle.SVC_SESSION_EXPIRED, "");
      } catch (BindException be) {
	// A local bind failure is retried without rebuilding any state other than the streams.
	retry = true;
	if (++bindFailures >= MAX_BIND_FAILURES) {
	  throw new ServiceException(be);
	}
      } catch (ConnectException ce) {
        throw new ServiceException(ce);
      } catch (IOException e) {
	// IOException messages are classified by text. "Invalid Session" drops the session first.
	// "Authorization Required" becomes an AccessException. A null message skips all three checks.
	String msg = e.getMessage();
	if (msg != null) {

	  if (msg.indexOf("Invalid Session") >= 0) {
	    cleanupSession();
	    throw new AccessException(e);
	  }

	  if (msg.indexOf("Authorization Required") >= 0) {
	    throw new AccessException(e);
	  }

	  if (e instanceof UnknownHostException) {
	    ServiceException ex = new ServiceException(e);
	    // UnknownHostException's own message is just the host name. toString() adds the exception
	    // class to the text.
	    ex.message = e.toString();
	    throw ex;
	  }

	}

        throw new ServiceException(e);
      } catch (RuntimeException re) {
	// A runtime failure in a clustered setup with a broken pipe is reported as an unreachable
	// server. Any other runtime failure is rethrown.
	if (isClusteredEnv() && isPipeBroken(ifc, svc))
	  throw new ServiceException(ServiceExceptionBundle.class,
				     ServiceExceptionBundle.SVC_SVR_UNREACHABLE, "");
  	throw re;
      } finally {
	// This runs on every attempt, including retries and throws, so credentials are restored and
	// both streams are closed before the next pass.
	TrustManager.setKeyAndChain(savedCredentials);
	// close the streams to avoid leaking file descriptors
	if (ipStream != null) {
	  try {
	    ipStream.close();
	  } catch (IOException ignore) {
	  }
	}
	if (opStream != null) {
	  try {
	    opStream.close();
	  } catch (IOException ignore) {
	  }
	}
      }
    } while (retry && (bindFailures < MAX_BIND_FAILURES));

    // keep the session id up to date
    String newSessionId = getCookieId(uc.getHeaderField("Set-Cookie"));
    // uc is the connection from the last attempt. The stored id changes only when the response
    // sets a different ssnid.
    if (newSessionId != null && !newSessionId.equals(sessionId))
      sessionId = newSessionId;

    // Any completed exchange, even one carrying an error, clears needPing. The pinger then skips
    // its next ping.
    setNeedPing(false);

    // The error payload is thrown only after the session id and ping flag are updated.
    checkError(result);
    return result;
  }

  /**
   * Invoke a service using the <code>Values</code> interface given the interface name,
   * service node name, and a <code>Values</code> object containing the service input. 
   *
   * @param ifc The full interface name.
   * @param svc The service node name.
   * @param data The input data.
   * @return The output data.
   * @see com.wm.util.Values
   * @exception ServiceException Error during invocation.
   */
  public Values invoke(String ifc, String svc, Values data)
    throws ServiceException {
    IData id = null;
    if (data != null) {
      id = data.getIData();
    }
    IData res = invoke(ifc, svc, id);
    Values v = null;
    if (res != null && !(res instanceof Values)) {
      v = Values.use(res);
    } else {
      v = (Values)res;
    }
    return v;
  }

  /**
   * Invoke a service using the <code>Values</code> interface given the interface name,
   * service node name, and a <code>Values</code> object containing the service input. 
   * If <code>isConnect</code> is true, the invoke will happen regardless of 
   * the connected state of the <code>Context</code>.
   *
   * @param ifc The full interface name.
   * @param svc The service node name.
   * @param data The input data.
   * @param isConnect if true, invoke regardless of connected state.
   * @return The output data.
   * @see com.wm.util.Values
   * @exception ServiceException Error during invocation.
   */
  public Values invoke(String ifc, String svc, Values data, boolean isConnect)
    throws ServiceException {
    IData id = null;
    if (data != null) {
      id = data.getIData();
    }
    IData res = invoke(ifc, svc, id, isConnect);
    Values v = null;
    if (res != null && !(res instanceof Values)) {
      return Values.use(res);
    } else {
      return (Values)res;
    }
  }

  /**
   * Invoke a service on a new thread. The thread is started
   * before it is returned.
   *
   * @param svcName The service name as a wm.lang.ns.NSName
   * @param data The input data as a wm.util.Values
   * @return class managing access to Invoke.
   * @see com.wm.lang.ns.NSName
   * @see com.wm.util.Values
   * @see com.wm.app.b2b.client.InvokeThread
   */
  public InvokeThread invokeThreaded(NSName svcName, Values data) {
    InvokeThread it =
      new InvokeThread(this, svcName.getInterfaceName().toString(), svcName.getNodeName().toString(), data);
    it.start();
    return it;
  }

  /**
   * Invoke a service on a new thread. The thread is started
   * before it is returned.
   *
   * @param ifc The full interface name.
   * @param svc The service node name.
   * @param data The input data as a wm.util.Values
   * @return class managing access to Invoke.
   * @see com.wm.lang.ns.NSName
   * @see com.wm.util.Values
   * @see com.wm.app.b2b.client.InvokeThread
   */
  public InvokeThread invokeThreaded(String ifc, String svc, Values data) {
    InvokeThread it = new InvokeThread(this, ifc, svc, data);
    it.start();
    return it;
  }

  /**
   * Ping the server, or refresh the cluster members when clustered.
   */
  private synchronized void pingServer() {
    // needPing is false when an invoke ran since the last ping. In that case no request is sent
    // this round.
    if (!needPing)
      return;

    try {
      JournalLogger.logDebugPlus(3, CONTXT0009, 36, new Date().toString());

      // With clustering and redirects allowed, the member list is refreshed in place of a plain
      // ping.
      if (isClusteredEnv() && gAllowRedir != NO_REDIR) {
	Values data = invoke("wm.server", "getServerNodes", (Values)null);
	if (data != null) {
	  setServers((Values)data.get("$members"));
	}
      } else {
	invoke("wm.server", "ping", (Values)null);
      }
    } catch (Exception e) {
      JournalLogger.logError(CONTXT0003, 36, e);
    }

    // The ping's own invoke cleared the flag, so it is set again for the next round. Failures are
    // only logged, so the pinger keeps running.
    setNeedPing(true);
  }

  /**
   * Sets whether the ping thread needs to ping the server.
   */

  private synchronized void setNeedPing(boolean ping) {
    needPing = ping;
  }

  //
  // THREAD TO PING SERVER
  //
  /**
   * helper class for pinging the server
   */
  static class Pinger extends Thread {

    private final Context context;
    /**
     * The timeout is in milliseconds.
     */
    long timeout;

    public Pinger(Context context) {
      // 2 mins by default
      this(context, 120000);
    }

    public Pinger(Context context, long timeout) {
      this.context = context;
      this.timeout = timeout;
      JournalLogger.logDebugPlus(1, CONTXT0008, 36, Long.toString(timeout));
    }

    public void run() {
      try {
	while(true) {
	  // interrupt() from cleanUpConnection or connect ends the sleep and the loop.
	  sleep(timeout);
	  context.pingServer();

	  context.setNeedPing(true);
	}
      } catch (InterruptedException e) {
      }
    }
  }
}
