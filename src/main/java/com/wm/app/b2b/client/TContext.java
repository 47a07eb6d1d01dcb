package com.wm.app.b2b.client;

import com.wm.app.b2b.client.resources.DeliveryExceptionBundle;
import com.wm.app.b2b.client.resources.InvalidRequestExceptionBundle;
import com.wm.app.b2b.client.resources.ServiceExceptionBundle;
import com.wm.app.b2b.util.tx.TXJobException;
import com.wm.app.b2b.util.tx.TXRmtJobMgr;
import com.wm.app.b2b.util.tx.resources.TXJobExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.Codable;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.RPCBinCoder2;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Locale;

/**
  * TContext maintains the context information for invocation of jobs on a remote
  * server through the Transaction Manager.  Job requests are handed to the
  * remote job manager, which stores them in an outbound logfile and handles
  * their transmission.  The TContext hides this level of detail from the client.
  * In general, a client:
  * <ol>
  *   <li>reserves a tID with <code>startTx</code>,</li>
  *   <li>submits or sends the job with <code>submitTx</code> or <code>sendTx</code>,</li>
  *   <li>retrieves the result with <code>retrieveTx</code>.</li>
  * </ol>
  *
  * @see com.wm.app.b2b.util.tx.TXRmtJobMgr
  *
  */
public class TContext extends BaseContext implements Codable, IDataPortable
{
  /** Any exception associated with the outbound logfile (e.g., I/O error) */
  public static final int TCNTXT0001 = 1;
  /** Shutdown error */
  public static final int TCNTXT0002 = 2;
  public static final int TCNTXT0003 = 3;
  public static final int TCNTXT0004 = 4;
  public static final int TCNTXT0005 = 5;
  public static final int TCNTXT0006 = 6;
  public static final int TCNTXT0007 = 7;
  public static final int TCNTXT0008 = 8;
  public static final int TCNTXT0009 = 9;
  public static final int TCNTXT0010 = 10;
  /** Throwing DeliveryException */
  public static final int TCNTXT0011 = 11;
  /** Transaction Manager disabled, throwing DeliveryException */
  public static final int TCNTXT0012 = 12;
  /** Sent mail */
  public static final int TCNTXT0013 = 13;

  /** The single remote job manager maintained by the TContext Class */
  private static TXRmtJobMgr jobMgr;
  /**
   * Kept so that resetJobMgr reinitializes with the same audit setting as the last init.
   */
  private static boolean auditLog = false;

  /** Exception thrown by methods in the API that are not currently implemented */
  private static ServiceException NotAvailableException = 
    new InvalidRequestException(
      InvalidRequestExceptionBundle.class, 
      InvalidRequestExceptionBundle.METHOD_NOT_SUPPORTED, "");

  /**
   * checkJobError compares "$errorType" against this runtime class name, taken from a throwaway
   * instance.
   */
  private static String JobExceptionName = 
    (new TXJobException("dummy")).getClass().getName();

  static Values MailErrMsg;

  static String mailto;
  static boolean sentMail;

  static String logfile;
  static OutputStream logstream;
  static Writer logwriter;
  static String jobdir;
  
  static
  {
    MailErrMsg = new Values();
    MailErrMsg.put("Error", "No administrator configured");
  }
  
  /**
   * For SSL connections this holds the key used to create the certificate
   * chain.
   */
  protected String keyPath;

  /**
   * For SSL connections this holds the certificate chain.
   */
  protected String[] certPaths;

  /**
   * Whether this context holds an access on the job manager taken in connect.
   */
  private boolean holdsJobMgr;

  /**
   * Create a new TContext.
   */
  public TContext() {
    super(1);
  }
  
  /**
   * Makes sure the Transaction Manager is enabled before invoking a service.
   */
  private void checkEnabled()
    throws ServiceException
  {
    try {
      // The job manager is static and shared by all contexts. It is fetched lazily here.
      if (jobMgr == null) {
        synchronized (this) {
          jobMgr = TXRmtJobMgr.get();
        }
      }
      checkEnabled(jobMgr);
    }
    catch (TXJobException e) {
      // A failure to obtain the manager is logged and surfaces as DeliveryException.
      JournalLogger.logError(TCNTXT0011, 37, e);
      throw new DeliveryException(e);
    }
  }
  
  /**
   * Throws a DeliveryException if the job manager is missing or not enabled.
   */
  private static void checkEnabled(TXRmtJobMgr jobMgr)
    throws TXJobException, DeliveryException
  {
    // A missing manager counts as disabled. The administrator mail goes out before the exception,
    // at most once per init.
    if ((jobMgr == null) || !jobMgr.enabled()) {
      checkMail();
      JournalLogger.logError(TCNTXT0012, 37);
      throw new DeliveryException(
        DeliveryExceptionBundle.class,
        DeliveryExceptionBundle.GD_DISABLED, "");
    }
  }

  /**
   * Checks for an error contained within the specified IData instance
   * which was returned from a job.  If an error was detected, then
   * raise the error appropriately.
   */
  private void checkJobError(IData data)
    throws ServiceException, TXJobException
  {
    if (data == null)
      return;

    IDataCursor ic = data.getCursor();
    IData errorInfo = null;
    String errorType = null;
    String error = null;
    String locError = null;
    String redirServer = null;

    if (ic.first("$errorInfo"))
      errorInfo = (IData) ic.getValue();
    if (ic.first("$errorType"))
      errorType = ic.getValue().toString();

    // A result with neither "$errorInfo" nor "$errorType" is a normal result and passes through
    // untouched. The cursor is destroyed on this path too.
    if (errorInfo == null && errorType == null) {
      ic.destroy();
      return;
    }

    // get error string
    if (errorInfo == null) {
      error = ValuesEmulator.getString(data, "$error");
      locError = ValuesEmulator.getString(data, "$localizedError");
      redirServer = ValuesEmulator.getString(data, "$redirected");
    }
    else {
      IDataCursor ie = errorInfo.getCursor();
      if (ie.first("$error"))
        error = ie.getValue().toString();
      if (ie.first("$localizedError"))
        locError = ie.getValue().toString();
      if (ie.first("$redirected"))
        redirServer = ie.getValue().toString();
      ie.destroy();
    }

    ic.destroy();

    // Two cases surface as TXJobException(error, true): error text containing this code, or an
    // "$errorType" naming TXJobException's class. Everything else becomes a ServiceException
    // carrying the localized text, the type and any redirect server, including an "$errorType"
    // with no "$error".
    if (error != null && error.indexOf("BAC.0006.0023") != -1)
      throw new TXJobException(error, true);
    if (errorType != null && errorType.equals(JobExceptionName))
      throw new TXJobException(error, true);
    throw new ServiceException(error, locError, errorType, null, redirServer);
  }

  /**
   * Checks for an error contained within the specified Values instance
   * which was returned from a job.  If an error was detected, then
   * raise the error appropriately.
   */
  private void checkJobError(Values data)
    throws ServiceException, TXJobException
  {
    if (data == null)
      return;
    checkJobError(data.getIData());
  }

  /**
   * Alerts administrator if Transaction Manager is disabled.
   */
  private static void checkMail()
  {
    // sentMail is set after any attempt, whether or not sendMail delivered. A failed mail is
    // therefore not retried until the next init.
    if (sentMail || mailto == null) {
      return;
    }
    String txt =
      "Please examine and correct error(s) in the outbound logfile and then " +
      "execute the 'wm.server.tx:resetOutbound' service.";
    sendMail("Transaction Manager (Outbound Jobs) Disabled", txt);
    sentMail = true;
  }
  
  /**
   * Returns a clone of this TContext.
   */
  private TContext cloneCodable() {
    // Only the fields listed here travel with the job. certPaths refers to the same array as in
    // this context.
    TContext tc = new TContext();

    tc.rpc_type = rpc_type;
    tc.secure = secure;
    tc.connected = connected;
    tc.gAllowRedir = gAllowRedir;
    tc.gNumHosts = gNumHosts;
    tc.rpc2Ver = rpc2Ver;
    tc.binVer = binVer;
    tc.gMaxTries = gMaxTries;
    tc.server = (server != null ? new String(server) : null);
    tc.basicAuth = (basicAuth != null ? new String(basicAuth) : null);
    tc.fixedUri = (fixedUri != null ? new String(fixedUri) : null);
    tc.keyPath = keyPath;
    tc.certPaths = certPaths;
    
    Values val = getServers();

    if (val != null) {
      tc.setServers((Values)val.clone());
    }

    return tc;
  }

  /**
   * Always throws, reporting the Transaction Manager server as unreachable.
   */
  protected void clusterAbort() throws Exception {
    throw new TXJobException( 
      TXJobExceptionBundle.class,
      TXJobExceptionBundle.TXJOB_TXMGR_SERVER_UNREACHABLE, 
      "", 
      true);
  }

  protected void clusterCleanupConnection() {
    disconnect();
  }

  protected int clusterConnect(
    String newServer, 
    byte[] certAuth, 
    String basicAuth, 
 	  String sessionID)
  {
    // Returns 1 on success and 2 on any failure. basicAuth is stored before connecting and is kept
    // even when connect fails. connect is called without a user, so it does not replace it.
    int result = 1;
    this.basicAuth = basicAuth;
    
    try {
      connect(newServer, null, null);
    }
    catch (ServiceException e) {
      result = 2;
    }
    catch (Exception ie) {
      result = 2;
    }

    return result;
  }

  protected void clusterDisconnect() {
    disconnect();
  }

  public IData clusterInvokeJob(
    String ifc,
    String svc,
    IData data)
    throws ServiceException, TXJobException
  {
    // Cluster routing is used only in a clustered environment with redirects allowed; otherwise
    // this is a plain invokeJob. Any exception other than TXJobException and ServiceException is
    // wrapped in a TXJobException.
    if (isClusteredEnv() && gAllowRedir != NO_REDIR) {
      try {
        return clusterInvoke(getServers(), 
          6, 
          ifc, 
          svc, 
          data);
      }
      catch (TXJobException txje) {
        throw txje;
      }
      catch (ServiceException se) {
        throw se;
      }
      catch (Exception e) {
        throw new TXJobException(e);
      }
    }
    else {
        return invokeJob(ifc, svc, data);
    }
  }

  public Values clusterInvokeJob(
    String ifc,
    String svc,
    Values data)
    throws ServiceException, TXJobException
  {
    IData id = null;
    if (data != null)
      id = data.getIData();

    IData res = clusterInvokeJob(ifc, svc, id);
    if (res != null && !(res instanceof Values))
      return Values.use(res);
    return (Values)res;
  }

  protected IData clusterSvcInvoke(
    String ifc, 
    String svc, 
    IData in) 
    throws Exception
  {
    IData result;
    
    // Turns connection-level failures into a result document instead of an exception. "cmresult"
    // is "3" for an unreachable server or a redirect without a target. It is "4", plus
    // "cmresultStr", for a redirect that names a server. Any other failure, or one without a
    // message, is rethrown unchanged.
    try {
      result = invokeJob(ifc, svc, in);
    }
    catch (TXJobException e) {
      result = IDataFactory.create(2);

      if (e.getMessage() == null)
        throw e;

      // Matched against the lower-cased text, so the phrases below must stay lower case. The
      // ServiceException branch matches "Redirected" case-sensitively.
      String exactError = e.toString().toLowerCase();

      // precise error analysis
      if (exactError.indexOf("server unreachable") == -1 &&
          exactError.indexOf("connection reset") == -1 &&
          exactError.indexOf("connection closed") == -1 &&
          exactError.indexOf("java.net.connectexception") == -1 &&
          exactError.indexOf("java.net.socketexception") == -1 &&
          exactError.indexOf("connection refused") == -1)
        throw e;

      ValuesEmulator.put(
        result, 
        "cmresult", 
        Integer.toString(
          3 ));
    }
    catch (ServiceException e) {
      if (e.getMessage() == null)
        throw e;

      String exactError = e.toString();

      result = IDataFactory.create(2);

      if (exactError.indexOf("Redirected") == -1)
        throw e;

      String redirSrv = e.getRedir();
      if (redirSrv == null)
        ValuesEmulator.put(
          result, 
          "cmresult", 
          Integer.toString(
            3 ));
      else {
        ValuesEmulator.put(
          result, 
          "cmresult", 
          Integer.toString(
            4 ));
        ValuesEmulator.put(result, "cmresultStr", redirSrv);
      }
    }
    
    return result;
  }


  protected Values clusterSvcInvoke(String ifc, String svc, Values in)
    throws Exception
  {
    IData id = null;
    if (in != null)
      id = in.getIData();
    IData res = clusterSvcInvoke(ifc, svc, id);
    if (res != null && !(res instanceof Values))
      return Values.use(res);
    return (Values)res;
  }
  
  /**
   * Communication functions
   * <br><b>NOTE: not supported</b>
   * @exception ServiceException always thrown as this is not a supported method
   **/
  public void connect(String server, String certificate)
    throws ServiceException
  {
    throw new ServiceException(
      ServiceExceptionBundle.class,
      ServiceExceptionBundle.SVC_NOT_IMPL, "");
  }

  /**
   * Connects to the specified server
   * @param server A server in the form <code>hostname:port</code>.
   * @param user the user, or <code>null</code> if no HTTP basic authentication is required
   * @param pass the password for <code>user</code>
   * @throws ServiceException if the server is not set, the context is already
   * connected, or the Transaction Manager is disabled.
   * @see #disconnect
   *
   */
  public void connect(String server, String user, String pass)
    throws ServiceException
  {
    // Runs first, so a disabled or missing Transaction Manager reports a DeliveryException before
    // the server and connection checks.
    checkEnabled();
    if (server == null)
      throw new InvalidRequestException(
        InvalidRequestExceptionBundle.class,
        InvalidRequestExceptionBundle.INVALID_SEVER_SETTING, "");
    if (connected)
      throw new InvalidRequestException(
        InvalidRequestExceptionBundle.class,
        InvalidRequestExceptionBundle.ALREADY_CONNECTED, "");

    // With no user, or an empty one, any basicAuth already held is kept. For example, user "u" and
    // pass "pw" give the Base64 of "u:pw".
    if (user != null && user.length() > 0) {
      basicAuth = Base64.encode(Strings.cat(user, ":", pass));
    }
    
    this.server = server;
    // Paired with the release in disconnect.
    jobMgr.access();
    holdsJobMgr = true;
    connected = true;
    // A negative host count makes setClusterServers below query the server for members and
    // versions.
    gNumHosts = -1;
    setClusterServers();
  }

  /**
   * Communication functions
   * <br><b>NOTE: not supported</b>
   * @exception ServiceException always thrown as this is not a supported method
   **/
  public void connect(String server, byte[] certificate)
    throws ServiceException
  {
    throw new ServiceException(
      ServiceExceptionBundle.class,
      ServiceExceptionBundle.SVC_NOT_IMPL, "");
  }

  /**
   * Closes the session, if connected, and releases the job manager.
   * @see #connect
   */
  public void disconnect()
  {
    if (connected) {
      cleanupSession();
    }
    if (holdsJobMgr && jobMgr != null) {
      jobMgr.release();
      holdsJobMgr = false;
    }
  }

  /**
   * Dumps an status summary of all the jobs/tx's in the TX subsystem
   */
  public void dumpJobs()
    throws ServiceException
  {
    // Prints each tID's status to standard output. Every status lookup calls checkEnabled again.
    Enumeration ids = getTxIds();
    while (ids.hasMoreElements()) {
      String tid = (String) ids.nextElement();
      System.out.println("Status for tid=" + tid + " (" + getTxStatus(tid) + ")");
    }
  }

  /**
   * Ends the job with the specified tID.
   * @param tid the tID of the TX
   * @see #retrieveTx
   * @see #submitTx
   */
  public void endTx(String tid) throws ServiceException
  {
    checkEnabled();
    try {
      jobMgr.endJob(tid);
    }
    catch (TXJobException e) {
      throw new DeliveryException(e);
    }
  }

  /**
   * Invoked by Java for finalization of the object.  Releases the job
   * manager if this context still holds an access on it.
   * <br><b>NOTE: This method is used by Java. It should not be used by service
   * or adapter writers.</b>
   *
   */
  protected void finalize() throws Throwable
  {
    // jobMgr is static and shared by every TContext, so only this context's own access is released.
    if (holdsJobMgr && jobMgr != null)
      jobMgr.release();
    holdsJobMgr = false;
  }

  /**
   * Get the data from the TContext as an IData Object
   * @see #setFromData
   */
  public IData getAsData()
  {
    return getValues().getIData();
  }

  /**
   * Returns the tID of the job chained to the job with the specified tID.
   * @param tid the tID of the TX
   */
  public String getChainedTxId(String tid)
    throws ServiceException 
  {
    checkEnabled();
    return jobMgr.getChainedWait(tid);
  }
  
  /**
   * Returns "" for null input, no colon, or a trailing colon. Otherwise it returns everything
   * after the first colon: "u:a:b" gives "a:b".
   */
  private String getPass(String userPass)
  {
    if (userPass == null) {
      return "";
    }
    int pos = userPass.indexOf(':');
    if (pos < 0 || pos == userPass.length() - 1) {
      return "";
    }
    else { 
      try {
        return userPass.substring(pos + 1);
      }
      catch (NumberFormatException nfe) {
        return "";
      }
    }
  }
  
  /**
   * Returns the job ID of the remote job that is being invoked.
   * @param tid the tID of the TX
   */
  public String getRemoteTxId(String tid)
    throws ServiceException 
  {
    checkEnabled();
    return jobMgr.getRmtTid(tid);
  }
  
  /**
   * Get the state of a remote job/tx
   * @param tid the tID of the TX
   * @return the state of the transaction with the given <code>tid</code>
   */
  public Values getTxData(String tid)
    throws ServiceException
  {
    IData res = getTxIData(tid);
    // The result is wrapped as Values only when it isn't one already; null passes through. The
    // other Values overloads follow the same rule.
    if (res != null && !(res instanceof Values))
      return Values.use(res);
    return (Values)res;
  }
  

  public IData getTxIData( String tid )
    throws ServiceException
  {
    checkEnabled();
    return jobMgr.getJobData(tid);
  }

  /**
   * Get an enumeration of all tIDs
   */
  public Enumeration getTxIds()
    throws ServiceException
  {
    checkEnabled();
    return jobMgr.getJobIds();
  }

  /**
   * Get the status of a remote job/tx
   * @param tid the tID of the TX
   * @return a String representation of the state of the transaction with the given
   * <code>tid</code>.
   */
  public String getTxStatus(String tid)
    throws ServiceException
  {
    checkEnabled();
    return jobMgr.getJobStatus(tid);
  }

  /**
   * Get the status of a remote job/tx
   * @param tid the tID of the TX
   * @return an integer representation of the state of the transaction with the given
   * <code>tid</code>.
   */
  public int getTxStatusVal(String tid)
    throws ServiceException
  {
    checkEnabled();
    return jobMgr.getJobStatusVal(tid);
  }
  
  /**
   * Returns null for null or empty input and the whole string when there is no colon. Otherwise it
   * returns the part before the first colon: "u:a:b" gives "u".
   */
  private String getUser(String userPass)
  {
    if (userPass == null || userPass.length() == 0) {
      return null;
    }
    int pos = userPass.indexOf(':');
    if (pos < 0) {
      return userPass;
    }
    else { 
      return userPass.substring(0, pos);
    }
  }

  /**
   * Get internal field state from the TC
   * @see #getValueKeys
   */
  public Object getValue(String key)
  {
    // Each key here must also be listed in getValueKeys and handled in setValue, since getValues
    // and setValues go through those three together. Numbers are returned as decimal strings and
    // flags as "1"/"0", except rpcType, which is an Integer.
    if (key.equals("server")) {
      return server;
    } else if (key.equals("gRetryServer")) {
      return gRetryServer;
    } else if (key.equals("basicAuth")) {
      return basicAuth;
    } else if (key.equals("proxy")) {
      // The proxy entry comes from the "watt.net" system properties, not from this context. Host
      // "h", port "8080", user "u" and pass "pw" give proxy "h:8080" and a proxyAuth that is the
      // Base64 of "u:pw". An empty host gives a null proxy.
      String proxy = (String)System.getProperties().get("watt.net.proxyHost");
      String proxyUser = (String)System.getProperties().get("watt.net.proxyUser");
      String proxyAuth = null;
      if (proxyUser != null && proxyUser.length() > 0) {
        proxyAuth = Base64.encode(
          Strings.cat(
            proxyUser,
            ":",
            System.getProperty("watt.net.proxyPass")));
      }
      Object [][] o = {
  	{ "proxy", 
          ((proxy != null && proxy.length() > 0) ? 
          Strings.cat(proxy, ":", System.getProperty("watt.net.proxyPort")) :
          null) },
        { "proxyAuth", proxyAuth }
      };
      return new Values(o);
    } else if (key.equals("secure")) {
      return secure ? "1" : "0";
    } else if (key.equals("connected")) {
      return connected ? "1" : "0";
    } else if (key.equals("rpcType")) {
      // Only 2 and 3 are reported as they are; any other rpc_type reads back as 1.
      switch (rpc_type)
      {
        case RPC_XML:
          return ( new Integer(RPC_XML));
        case RPC_IDAT:
          return ( new Integer(RPC_IDAT));
        default:
          return ( new Integer(RPC_BIN));        
      }
    } else if (key.equals("fixedUri")) {
      return fixedUri;
    } else if (key.equals("rpc2Ver")) {
      return Integer.toString(rpc2Ver);
    } else if (key.equals("binVer")) {
      return Integer.toString(binVer);
    } else if (key.equals("gAllowRedir")) {
      return Integer.toString(gAllowRedir);
    } else if (key.equals("gNumHosts")) {
      return Integer.toString(gNumHosts);
    } else if (key.equals("gMaxTries")) {
      return Integer.toString(gMaxTries);
    } else if (key.equals("gServers")) {
      // gServers travels as RPCBinCoder2 bytes, which setValue decodes. An encoding failure yields
      // null.
      if (gServers == null) {
        return null;
      }
      try {
        RPCBinCoder2 rpc = new RPCBinCoder2();
        return rpc.encodeToBytes(gServers);
      }
      catch (Exception e) {
        return null;
      }
    } else if (key.equals("key")) {
      return keyPath;
    } else if (key.equals("certChain")) {
      return certPaths;
    } else {
      return null;
    }
  }

  /**
   * Return the keys for the internal fields of the object
   * @see #getValue
   * @see #setValue
   */

  public String [] getValueKeys()
  {
    String [] valueKeys = {
      "server", 
      "basicAuth",
      "proxy",
      "secure",
      "connected",
      "rpcType",
      "fixedUri",
      "rpc2Ver",
      "gAllowRedir",
      "gNumHosts",
      "gMaxTries",
      "gServers",
      "gRetryServer",
      "key",
      "certChain",
      "binVer"
    };
    return valueKeys;
  }

  protected Values getValues()
  {
    Values val = new Values();
    String [] keys = getValueKeys();

    for (int i = 0; i < keys.length; i++) {
      val.put(keys[i], getValue(keys[i]));
    }
    return (val);
  }

  /**
   * Initialize the Transaction Manager using default settings.
   */
  public static void init()
    throws ServiceException
  {
    init(null, null, null, null, false);
  }

  /**
   * Initialize the Transaction Manager using the specified job directory,
   * with audit logging.
   */
  public static void init(String jobdir)
    throws ServiceException
  {
    // The only public overload that turns audit logging on.
    init(jobdir, null, null, null, true);
  }

  /**
   * Initialize the Transaction Manager using the specified job directory and
   * OutputStream to send errors to.
   */
  public static void init(String jobdir, OutputStream logstream)
    throws ServiceException
  {
    init(jobdir, null, logstream, null, false);
  }

  /**
   * Initialize the Transaction Manager using the specified job directory and
   * Writer to send errors to.
   */
  public static void init(String jobdir, Writer logwriter)
    throws ServiceException
  {
    init(jobdir, null, null, logwriter, false);
  }

  /**
   * Initialize the Transaction Manager using the specified job directory and
   * the specified file
   * @param jobdir the job directory
   * @param logfile the name of file to which to send errors
   */
  public static void init(String jobdir, String logfile)
    throws ServiceException
  {
    init(jobdir, logfile, null, null, false);
  }

  /**
   * Initialize the Transaction Manager using the specified job directory and
   * logging via the specified log type
   * @param jobdir the job directory
   * @param logfile <code>null</code> for none, or the name of file to which to send errors
   * @param logstream <code>NULL</code> for none, or an OutputStream to send errors
   * @param logwriter <code>NULL</code> for none, or a Writer to send errors
   * @param audit whether the job manager is initialized for audit logging
   * @throws ServiceException if the job manager fails to initialize
   *
   */
  private static void init(String jobdir, String logfile, OutputStream logstream, Writer logwriter, boolean audit)
    throws ServiceException
  {
    // auditLog is recorded even when "watt.tx.disabled" is true. In that case init returns before
    // any job manager is created, so later calls fail in checkEnabled with DeliveryException.
    auditLog = audit;
    try
    {
      String disabledProp = Config.getProperty("watt.tx.disabled");
      if (disabledProp != null &&
        disabledProp.length() != 0)
      {
        boolean isDisabled = new Boolean(disabledProp).booleanValue();

        if (isDisabled) {
          return;
        }  
      }  
      String jobdirProp = Config.getProperty("watt.tx.jobdir");
      String logfileProp = Config.getProperty("watt.tx.logfile");
      
      // A "watt.tx.jobdir" property beats the argument. The argument is published through Config
      // only while init runs; both properties are reset to null at the end when they were not set
      // beforehand.
      if (jobdirProp != null)
        TContext.jobdir = jobdirProp;
      else {
        TContext.jobdir = jobdir;
        Config.setProperty("watt.tx.jobdir", jobdir);
      }
      
      // Each branch below can assign jobMgr and the last one to run wins, so a stream or writer
      // replaces the audit-only manager. With no stream, writer or audit, the manager is created
      // from the log file named through Config, with a null stream.
      if (auditLog)
         jobMgr = com.wm.app.b2b.util.tx.TXRmtJobMgr.init(auditLog);

      if (logstream == null && logwriter == null && !auditLog) {
        if (logfileProp != null)
          TContext.logfile = logfileProp;
        else {
          TContext.logfile = logfile;
          Config.setProperty("watt.tx.logfile", logfile);
        }
        jobMgr = com.wm.app.b2b.util.tx.TXRmtJobMgr.init(logstream);
      }
      
      if (logstream != null) {
        TContext.logstream = logstream;
        jobMgr = com.wm.app.b2b.util.tx.TXRmtJobMgr.init(logstream);
      }
      else if (logwriter != null) {
        TContext.logwriter = logwriter;
        jobMgr = com.wm.app.b2b.util.tx.TXRmtJobMgr.init(logwriter);
      }

      if (logfileProp == null) Config.setProperty("watt.tx.logfile", null);
      if (jobdirProp == null) Config.setProperty("watt.tx.jobdir", null);

      // Re-read on every init, and sentMail is reset, so a newly disabled manager can alert the
      // administrator again.
      mailto = Config.getProperty("watt.server.txMail");
      sentMail = false;
    }
    catch (TXJobException e)
    {
      JournalLogger.logError(TCNTXT0001, 37, e);
      throw new DeliveryException(e.toString());
    }
  }

  /**
   * Invokes a flow service remotely and returns any result data.
   * @throws ServiceException if a transport level error occurred
   * @throws TXJobException flow service error
   *
   */
  public IData invokeJob(
    String ifc,
    String svc,
    IData data)
    throws ServiceException, TXJobException
  {
    IData result = null;
    URLConnection uc = null;

    // The refresh is skipped for any call on the "wm.server" interface or to any service named
    // "getServerNodes", because setClusterServers makes exactly such a call through this method.
    // Without this guard it would call back into itself. ifc and svc are dereferenced only while
    // gNumHosts is negative.
    if (gNumHosts < 0 && !ifc.equals("wm.server") &&
      !svc.equals("getServerNodes"))
        setClusterServers();

    Coder valCoder = null;
    IDataCoder idataCoder = null;
    // getCoder yields either a Values-based Coder or an IDataCoder. Exactly one of the two locals
    // is set, and that one is used for both encoding and decoding.
    Object coder = getCoder();  
    if (coder instanceof Coder)
      valCoder = (Coder)coder;
    else
      idataCoder = (IDataCoder)coder;

    if (!BaseContext.handlerSet)
      loadWmHandler();

    try
    {
      uc = getURLConnection(ifc, svc);
      // With a fixed URI no Authorization header is sent, even when basicAuth is set.
      if (basicAuth != null && fixedUri == null) {
          uc.setRequestProperty(
  	    "Authorization",
  	     Strings.cat("Basic ", basicAuth));
      }
      
      if (valCoder != null) {
        uc.setRequestProperty("Content-type", valCoder.getContentType());
        valCoder.encode(uc.getOutputStream(), Values.use(data));
      }
      else {
        uc.setRequestProperty("Content-type", idataCoder.getContentType());
        idataCoder.encode(uc.getOutputStream(), data);
      }

      // set the accept language
      if (locale != null) {
        uc.setRequestProperty("Accept-Language", locale);
      }
      else {
        uc.setRequestProperty("Accept-Language", 
          Locale.getDefault().toString());
      }

      // grab results and close the input stream
      InputStream is = uc.getInputStream();
      try {

      if (valCoder != null) {
        result = valCoder.decode(is);
      } else {
        result = idataCoder.decode(is);
      }

      // A null decode means no answer. In a clustered environment it is reported as
      // TXJOB_SERVER_UNREACHABLE without the trailing true flag. Otherwise it is
      // TXJOB_TXMGR_SERVER_UNREACHABLE with the flag, the same form the stream errors below use.
      if (result == null && isClusteredEnv()) {
        throw new TXJobException(
          TXJobExceptionBundle.class,
          TXJobExceptionBundle.TXJOB_SERVER_UNREACHABLE, 
          "");
      }

      if (result == null) {
        throw new TXJobException(
          TXJobExceptionBundle.class,
          TXJobExceptionBundle.TXJOB_TXMGR_SERVER_UNREACHABLE, 
          "",
          true);
      }      
      
      } finally {
        is.close();
      }
    }
    catch (FileNotFoundException e)
    {
      // unexpected Server-side error
      throw new TXJobException(
        TXJobExceptionBundle.class,
        TXJobExceptionBundle.TXJOB_TXMGR_SERVER_UNREACHABLE, 
        "",
        true);
    }
    catch (EOFException e)
    {
      // unexpected Server-side error
      throw new TXJobException(
        TXJobExceptionBundle.class,
        TXJobExceptionBundle.TXJOB_TXMGR_SERVER_UNREACHABLE, 
        "",
        true);
    }
    catch (IOException e)
    {
      // unexpected Server-side error
      String msg = e.getMessage();
      // An invalid session is cleared before the AccessException, so the next call starts a new
      // one. "Authorization Required" keeps the session. Other I/O errors become
      // TXJOB_TXMGR_INVOKE_ERROR with the original as cause.
      if (msg != null && msg.indexOf("Invalid Session") >= 0) {
        cleanupSession();
        throw new AccessException(e);
      }
      else if (msg != null && msg.indexOf("Authorization Required") >= 0) {
        throw new AccessException(e);
      }

      throw new TXJobException(
        TXJobExceptionBundle.class,
        TXJobExceptionBundle.TXJOB_TXMGR_INVOKE_ERROR, 
        "",
        e,
        true);
    }
    catch (RuntimeException re)
    {
      // Only a broken pipe, as judged by isPipeBroken, becomes an unreachable-server
      // TXJobException, in the same two forms as a null result. Other runtime exceptions are
      // rethrown as they are.
      boolean broken = isPipeBroken(ifc, svc);

      if (isClusteredEnv() && broken) {
        throw new TXJobException( 
          TXJobExceptionBundle.class,
          TXJobExceptionBundle.TXJOB_SERVER_UNREACHABLE, 
          "");
      }
      else if (broken) {
        throw new TXJobException( 
          TXJobExceptionBundle.class,
          TXJobExceptionBundle.TXJOB_TXMGR_SERVER_UNREACHABLE, 
          "",
          true);
      }
      else
        throw re;
    }

    // Runs outside the try, so exceptions raised from an error document reach the caller directly
    // and are not reclassified by the handlers above.
    if (result != null) {
      checkJobError(result);
    }

    return result;
  }
  /**
   * Invokes a flow service remotely and returns any result data.
   * @throws ServiceException if a transport level error occurred
   * @throws TXJobException flow service error
   *
   */
  public Values invokeJob(
    String ifc,
    String svc,
    Values data)
    throws ServiceException, TXJobException
  {
    IData id = null;
    if (data != null)
      id = data.getIData();
    
    IData res = invokeJob(ifc, svc, id);
    if (res != null && !(res instanceof Values))
      return Values.use(res);
    return (Values)res;
  }
  /**
   * Submits the job with the specified tID and waits for its result.
   * @param tid the tID of the TX
   * @throws ServiceException if an error occurred
   */
  public IData invokeTx(
    String tid,
    String ifc,
    String svc,
    IData data)
    throws ServiceException
  {
    checkEnabled();
    // Submits the job, then blocks until its result is available.
    submitTx(tid, ifc, svc, data);
    return retrieveIDTx(tid, true);
  }

  /**
   * Submits the job with the specified tID and waits for its result.
   * @param tid the tID of the TX
   * @throws ServiceException if an error occurred
   */
  public Values invokeTx(
    String tid,
    String ifc,
    String svc,
    Values data)
    throws ServiceException
  {
    checkEnabled();
    submitTx(tid, ifc, svc, data);
    return retrieveTx(tid, true);
  }

  /**
   * Resets the Transaction Manager using default settings, unless it's enabled.
   */
  public static void resetJobMgr()
    throws ServiceException
  {
    resetJobMgr(null, null, null, null);
  }

  /**
   * Resets the Transaction Manager job directory and log file.
   * @param jobdir the job directory
   * @param logfile the name of file to which to log
   */
  public static void resetJobMgr(String jobdir, String logfile) 
    throws ServiceException
  {
    resetJobMgr(jobdir, logfile, null, null);
  }

  /**
   * Resets the Transaction Manager job directory and stream.
   */
  public static void resetJobMgr(String jobdir, String logfile, OutputStream logstream)
    throws ServiceException
  {
    resetJobMgr(jobdir, logfile, logstream, null);
  }

  /**
   * Resets the Transaction Manager job directory and stream.
   */
  private static void resetJobMgr(String jobdir, String logfile, OutputStream logstream, Writer logwriter) 
    throws ServiceException
  {
    try
    {
      // A reset is refused while the manager is enabled; it only replaces a disabled or missing
      // one. The forced shutdown comes before init, and the current audit setting is kept.
      if (jobMgr != null && jobMgr.enabled()) {
        JournalLogger.logCritical(TCNTXT0003, 37);
        throw new ServiceException (
          ServiceExceptionBundle.class,
          ServiceExceptionBundle.SVC_UNABLE_RESET_JOBMGR_ENABLED, 
          "");
      }
      
      TXRmtJobMgr.shutdown(true);
      init(jobdir, logfile, logstream, logwriter, auditLog);
      JournalLogger.logCritical(TCNTXT0004, 37);
    }
    catch (TXJobException e)
    {
      JournalLogger.logError(TCNTXT0005, 37, e);
      throw new ServiceException(e);
    }
  }

  /**
   * Resets the Transaction Manager job directory and writer.
   */
  public static void resetJobMgr(String jobdir, String logfile, Writer logwriter) 
    throws ServiceException
  {
     resetJobMgr(jobdir, null, null, logwriter);
  }
  
  /**
   * Resets the Transaction Manager log file
   */
  public static void resetLogFile()
    throws ServiceException
  {
    resetLogFile(null);
  }
  
  /**
   * Resets the Transaction Manager log file
   */
  public static void resetLogFile(String logfile)
    throws ServiceException
  {
    try
    {
      // No manager is fetched here, so a missing one fails with DeliveryException.
      checkEnabled(jobMgr);
      jobMgr.resetLogFile(logfile);
    }
    catch (TXJobException e)
    {
      JournalLogger.logError(TCNTXT0006, 37, e);
      throw new ServiceException(e);
    }
  }
  
  /**
   * Resets the Transaction Manager log stream
   */
  public static void resetLogStream(OutputStream logstream)
    throws ServiceException
  {
    try
    {
      checkEnabled(jobMgr);
      jobMgr.resetLogStream(logstream);
    }
    catch (TXJobException e)
    {
      JournalLogger.logError(TCNTXT0007, 37, e);
      throw new ServiceException(e);
    }
  }
  
  /**
   * Resets the Transaction Manager log Writer
   */
  public static void resetLogWriter(Writer logwriter)
    throws ServiceException
  {
    try
    {
      checkEnabled(jobMgr);
      jobMgr.resetLogWriter(logwriter);
    }
    catch (TXJobException e)
    {
      JournalLogger.logError(TCNTXT0007, 37, e);
      throw new ServiceException(e);
    }
  }

  /**
   * Restarts the job with the specified tID.
   * @param tid the tID of the TX
   * @see #endTx
   * @exception ServiceException for any error that has occurred during the
   * processing of this service or if the Transaction Manager is disabled.
   *
   */
  public void restartTx(String tid)
    throws ServiceException
  {
    checkEnabled();
    try {
      jobMgr.restartJob(tid);
    }
    catch (TXJobException e) {
      JournalLogger.logError(TCNTXT0009, 37, e);
      throw new DeliveryException(e);
    }
    catch (IllegalArgumentException e) {
      throw new InvalidRequestException(e);
    }
  }

  /**
   * Retrieves the IData Object associated with a specified tID.
   * @param tid the tID of the Delayed TX
   * @return an IData containing the result
   * @exception TXException
   * @exception DeliveryException
   */
  public IData retrieveIDTx(String tid)
    throws ServiceException
  {
    // get an IData from retrieveIDTx
    return retrieveIDTx(tid, true);
  }

  /**
   * Retrieves the IData Object associated with a specified tID.
   * @param tid the tID of the Delayed TX
   * @param block if <code>false</code> don't wait
   * @return an IData containing the result
   * @exception TXException
   * @exception DeliveryException
   */
  public IData retrieveIDTx(String tid, boolean block)
    throws ServiceException
  {
    checkEnabled();
    try {
      IData data = jobMgr.retrieveJob(tid, block);
      // A result document carrying an error is raised here rather than returned.
      BaseContext.throwIfError(data);
      return data;
    }
    catch (TXJobException e) {
      // A failed retrieval is reported as TXException when the job's status value is 3, and as
      // DeliveryException otherwise. The status lookup goes through checkEnabled again and can
      // throw itself.
      if (getTxStatusVal(tid) == 3) {
        throw new TXException(e);
      }
      throw new DeliveryException(e);
    }
    catch (IllegalArgumentException e) {
      throw new InvalidRequestException(e);
    }
  }
  
  /**
   * Retrieves the Values Object associated with a specified tID.
   * @param tid the tID of the Delayed TX
   * @return a Values containing the result
   * @exception TXException
   * @exception DeliveryException
   */
  public Values retrieveTx(String tid)
    throws ServiceException
  {
    return retrieveTx(tid, true);
  }

  /**
   * Retrieves the Values Object associated with a specified tID.
   * @param tid the tID of the Delayed TX
   * @param block if <code>false</code> don't wait
   * @return a Values containing the result
   * @exception TXException
   * @exception DeliveryException
   */
  public Values retrieveTx(String tid, boolean block)
    throws ServiceException
  {
    IData res = retrieveIDTx(tid, block);
    if (res != null && !(res instanceof Values))
      return Values.use(res);
    return (Values)res;
  }


  private static boolean sendMail(String subject, String body) {
    if (mailto == null) return false;
    try {
      // The server class is looked up reflectively. When it or its sendMail is unavailable, the
      // failure is only logged at debug level and true is still returned.
      Class svrClass = Class.forName("com.wm.app.b2b.server.Server");
      Class strClass = Class.forName("java.lang.String");
      Class[] sig = { strClass, strClass, strClass, strClass };
      Method sndMethod = svrClass.getMethod("sendMail", sig);
      // Replaced by "TContext@" plus the local host name when that name can be resolved.
      String mailFrom = "TContext";
      try {
        mailFrom = "TContext@" + Config.getLocalHost().getHostName();
      }
      catch (Exception e) { JournalLogger.logError(9, 14); }
      Object[] args = { mailto, mailFrom, subject, body };
      sndMethod.invoke(null, args);
      JournalLogger.logDebugPlus(3, TCNTXT0013, 37, mailto, subject);
    }
    catch (Exception e) { JournalLogger.logDebugPlus(3, TCNTXT0013, 37, e); }
    
    return true;
  }
  
  /**
   * Sends the job with the specified tID to be invoked on the remote server.
   *
   * @param tid the tID of the TX
   * @throws ServiceException
   *
   */
  public void sendTx(
    String tid,
    String ifc,
    String svc,
    IData data)
    throws ServiceException
  {
    checkEnabled();
    try {
      jobMgr.sendJob(tid, ifc, svc, data);
    }
    catch (TXJobException e) {
      throw new DeliveryException(e);
    }
    catch (IllegalArgumentException e) {
      throw new InvalidRequestException(e);
    }
  }

  /**
   * Sends the job with the specified tID to be invoked on the remote server.
   *
   * @param tid the tID of the TX
   * @throws ServiceException
   *
   */
  public void sendTx(
    String tid,
    String ifc,
    String svc,
    Values data)
    throws ServiceException
  {
    IData id = null;
    if (data != null)
      id = data.getIData();

    sendTx(tid, ifc, svc, id);
  }

  /**
   * Asks the server for its cluster members and protocol versions. It returns at once when
   * gNumHosts is 0 or more; connect sets it to -1 to force a query. Every failure path returns
   * before the version handling, which leaves rpc2Ver at the 4 set below.
   */
  private void setClusterServers() {
    if (gNumHosts >= 0) {
      return;
    }
    
    Values out = null;
    Values in = new Values();
    double serverVersion = 2.0;

    // Set before the query so that getServerNodes itself goes out with rpc2 version 4. A server
    // that reports "$rpc2ver" overrides it afterwards.
    setRpc2Ver(4);
    
    for (int j=0; j < 2; j++)
    {
      try {
        out  = invokeJob(
          "wm.server", 
          "getServerNodes", 
          in);

        setServers(out.getValues("$members"));
      }
      catch (com.wm.app.b2b.util.tx.TXJobException txje)
      {
        // Only a first-attempt failure with a retry server set swaps server and gRetryServer and
        // tries again. The swap is kept, so afterwards the context uses the former retry server
        // and the old server becomes the retry target.
        if (j == 0 && gRetryServer != null) { // try new server once
          String temp = gRetryServer;
          gRetryServer = server;
          server = temp;
          continue;
        }
        else
          return;
      }
      catch (ServiceException se)
      {
        setServers(null);
        return;
      }
      catch (Exception e)
      {
        JournalLogger.logError(
          10,
          37, 
          e);
        return;
      }
      
      break;
    }
    
    // An absent or unparseable "$version" counts as 2.0. "4.6" without "$rpc2ver" leaves rpc2Ver
    // at 4, turns rpc_type 1 into 3 and sets binVer 2. "3.0" without "$rpc2ver" gives rpc2Ver 6,
    // turns rpc_type 3 back into 1 and sets binVer 1.
    String s = out.getString("$version");
    if (s != null) {
      try {
        serverVersion = Double.valueOf(s).doubleValue();
      } catch(NumberFormatException e) {}
    }

    s = out.getString("$rpc2ver");

    // An explicit "$rpc2ver" always wins over the version-based default. Text that isn't an
    // integer is stored as -1, the unknown-version marker.
    if (s != null) {
      int i;
      try {
        i = Integer.parseInt(s);
      }
      catch (NumberFormatException e) {
        i = -1; // unknown rpc2 ver
      }
      setRpc2Ver(i);
    } else {
      if (serverVersion == 3.0) {
        setRpc2Ver(6);
      }
    }
    
    // Only rpc_type 1 and 3 are switched by server version; any other type is left as set.
    if (serverVersion >= 3.5) {
      if (rpc_type == RPC_BIN) {
        rpc_type = RPC_IDAT;
      }
    } 
    else if (serverVersion < 3.5 && rpc_type == RPC_IDAT) {
      rpc_type = RPC_BIN;
    }
    if (serverVersion >= 4.0) {
      setBinVer(2);
    } 
    else {
      setBinVer(1);
    }
  }

  /** 
   * initialize the TContext from the IData Object
   * @see #getAsData
   */
  public void setFromData(IData data)
  {
    setValues(Values.use(data));
  }

  public void setSSLCertificates(
    String keyPath, 
    String[] certPaths ) 
    throws CertificateException, IOException, InvalidKeyException
  {
    // Stored before the superclass call, so updateCredentials can reapply the same paths even if
    // this call throws.
    this.keyPath = keyPath;
    this.certPaths = certPaths;
    super.setSSLCertificates(keyPath, certPaths);
  }

  /**
   * Set internal field state from the TC as an Object
   * @see #getValueKeys
   */
  public void setValue(String key, Object value)
  {
    if (key.equals("server")) {
      server = (String)value;
    } else if (key.equals("gRetryServer")) {
      gRetryServer = (String)value;
    } else if (key.equals("basicAuth")) {
      basicAuth = (String)value;
    } else if (key.equals("proxy")) { 
      // The reverse of getValue("proxy"): proxyAuth is Base64-decoded and split at its first colon
      // into user and password.
      Values p = (Values)value;
      String proxy = (String)p.get("proxy");
      if (proxy != null) {
        String pa = (String)p.get("proxyAuth");
        String proxyAuth = Base64.decode(pa);
        setProxy(proxy, getUser(proxyAuth), getPass(proxyAuth));
      }
    } else if (key.equals("secure")) {
      setSecure(((String)value).equals("1"));
    } else if (key.equals("connected")) {
      connected = ((String)value).equals("1");
    } else if (key.equals("rpcType")) {
      setRPCType(((Integer)value).intValue());
    } else if (key.equals("fixedUri")) {
      setFixedUri((String)value);
    } else if (key.equals("rpc2Ver")) {
      // Bad or missing text sets rpc2Ver to -1 (unknown) and binVer to 1. gAllowRedir, gNumHosts
      // and gMaxTries keep their current values instead.
      try {
        setRpc2Ver(Integer.parseInt((String)value));
      } catch (Exception e) {
        setRpc2Ver(-1); // unknown rpc2 ver
      }
    } else if (key.equals("binVer")) {
      try {
        setBinVer(Integer.parseInt((String)value));
      } catch (Exception e) {
        setBinVer(1);
      }
    } else if (key.equals("gAllowRedir")) {
      try {
        gAllowRedir = Integer.parseInt((String)value);
      } catch (Exception e) {}
    } else if (key.equals("gNumHosts")) {
      try {
        gNumHosts = Integer.parseInt((String)value);
      } catch (Exception e) {}
    } else if (key.equals("gMaxTries")) {
      try {
        gMaxTries = Integer.parseInt((String)value);
      } catch (Exception e) {}
    } else if (key.equals("gServers")) {
      try {
        // Only a byte array is decoded. Anything else, or a decoding failure, leaves the server
        // list unchanged.
        if (value != null && value instanceof byte[]) {
          RPCBinCoder2 rpc = new RPCBinCoder2();
          setServers(rpc.decodeFromBytes((byte[])value));
        }
      }
      catch (Exception e) {}
    } else if (key.equals("key")) {
      keyPath = (String)value;
    } else if (key.equals("certChain")) {
      certPaths = (String[])value;
    }
  }

  /**
   * Set the state of the TC given the passed Values
   * @see #getAsData
   * @see #getValues
   * @see #setValue
   */
  protected void setValues(Values values)
  {
    String [] keys = getValueKeys();

    // Every key is applied, so keys missing from values are passed to setValue as null.
    for (int i = 0; i < keys.length; i++) {
      setValue(keys[i], values.get(keys[i]));
    }
  }

  /**
   * Initiates a shutdown of the Transaction Manager.
   */
  public static void shutdown()
  {
    shutdown(false);
  }

  /**
   * Initiates a shutdown of the Transaction Manager.
   * @param force whether the shutdown is forced
   */
  public static void shutdown(boolean force) {
    try{
      TXRmtJobMgr.shutdown(force);
    }
    catch (TXJobException e) {    
      JournalLogger.logError(TCNTXT0002, 37, e);
    }
  }
  
  /**
   * Starts a new job and returns its tID.
   * @return the tID of the new job
   */
  public String startTx()
    throws ServiceException
  {
    return startTx(null, 0, 0);
  }
  /**
   * Starts a new job and returns its tID.
   * @param ttl time-to-live for this job
   * @return the tID of the new job
   */
  public String startTx(long ttl)
    throws ServiceException
  { 
    return startTx(null, ttl, 0);
  }
  /**
   * Starts a new job and returns its tID.
   * @param ttl time-to-live for this job
   * @param retries number of retries
   * @return the tID of the new job
   */
  public String startTx(long ttl, int retries)
    throws ServiceException
  {
    return startTx(null, ttl, retries);
  }  
  /**
   * Starts a new job and returns its tID.
   * @param followTid transactional ID of a job that will be waited
   *                  on for completion before beginning execution
   * @return the tID of the new job
   */
  public String startTx(String followTid)
    throws ServiceException
  {
    return startTx(followTid, 0, 0);
  }
  /**
   * Starts a new job and returns its tID.
   * @param followTid transactional ID of a job that will be waited
   *                  on for completion before beginning execution
   * @param ttl time-to-live for this job
   * @return the tID of the new job
   */
  public String startTx(String followTid, long ttl)
    throws ServiceException
  {
    return startTx(followTid, ttl, 0);
  }
  /**
   * Starts a new job and returns its tID.
   * @param followTid transactional ID of a job that will be waited
   *                  on for completion before beginning execution
   * @param ttl time-to-live for this job
   * @param retries number of retries attempted for this job
   * @return the tID of the new job
   */
  public String startTx(String followTid, long ttl, int retries)
    throws ServiceException
  {
    // checkConnection and setClusterServers run before the context is copied, so the job starts
    // with the negotiated server list and protocol versions.
    checkEnabled();
    checkConnection();
    setClusterServers();
    
    try {
      return jobMgr.startJob(cloneCodable(), followTid, ttl, retries);
    }
    catch (TXJobException e) {
      JournalLogger.logError(TCNTXT0008, 37, e);
      throw new DeliveryException(e);
    }
  }
  /**
   * Submits the job with the specified tID for execution on the remote server.
   * @param data the data/document to send to the flow service
   * @exception ServiceException
   * @see #invokeTx
   *
   */
  public void submitTx(
    String tid,
    String ifc,
    String svc,
    IData data)
    throws ServiceException
  {
    checkEnabled();
    try {
      jobMgr.executeJob(tid, ifc, svc, data);
    }
    catch (TXJobException e) {
      // Only the text of the TXJobException is passed on here, whereas sendTx wraps the exception
      // itself.
      throw new DeliveryException(e.toString());
    }
    catch (IllegalArgumentException e) {
      throw new InvalidRequestException(e);
    }
  }

  /**
   * Submits the job with the specified tID for execution on the remote server.
   * @param data the data/document to send to the flow service
   * @exception ServiceException
   * @see #invokeTx
   *
   */
  public void submitTx(
    String tid,
    String ifc,
    String svc,
    Values data)
    throws ServiceException
  {
    IData id = null;
    if (data != null)
      id = data.getIData();

    submitTx(tid, ifc, svc, id);
  }

  /**
   * Reapplies the key and certificate paths last given to setSSLCertificates or restored through
   * setValue. CertificateException, IOException and InvalidKeyException all surface as
   * ServiceException.
   */
  public void updateCredentials()
    throws ServiceException
  {
    try {
        setSSLCertificates(keyPath,certPaths);
    } catch (CertificateException ce) {
        throw new ServiceException(ce);
    } catch (IOException ioe) {
        throw new ServiceException(ioe);
    } catch (InvalidKeyException ike) {
        throw new ServiceException(ike);
    }
  }
}
