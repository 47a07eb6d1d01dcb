package com.wm.app.b2b.client;

import com.solrator.toolkit.security.provider.Entrust;
import com.wm.app.b2b.client.resources.ServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpURLConnection;
import com.wm.security.TrustManager;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.RPCBinCoder2;
import com.wm.util.coder.XMLCoder;

import iaik.security.provider.IAIK;
import iaik.utils.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Locale;

/**
 * BaseContext provides an interface for any client to communicate with the
 * IS/Trading Partner Manager server through the RPC calls
 * defined herein. The RPC calls can be made in XML/IDATA/RPC formats.
 * Sub-classes, such as Context, implement the features of this class in
 * different ways.
 */
public abstract class BaseContext
{	
    public static final int CONTXT0001 = 1;
    public static final int CONTXT0002 = 2;
    
	/**
	 * RPC_BIN is the binary RPC format provided in 
	 * <code>com.wm.util.coder.RPCBinCoder2</code>
	 */
    public static final int RPC_BIN = 1;
    
	/**
	 * RPC_XML is the XML RPC format provided in
	 * <code>com.wm.util.coder.XMLCoder</code>
	 */
    public static final int RPC_XML = 2;
    
	/**
	 * RPC_IDAT is the IDATA format provided in 
	 * <code>com.wm.util.coder.IDataBinCoder</code>
	 */
    public static final int RPC_IDAT = 3;

	/**
	 * SSL is not supported
	 */
    public static final int NO_SSL = 0;
    
	/**
	 * 128-bit encryption is supported using the IAIK implementation
	 */
    public static final int SSL_128 = 1;
    
	/**
	 * 40-bit encryption is supported using the IAIK implementation
	 */
    public static final int SSL_40 = 2;
    
	/**
	 * Redirection will not occur to new host
	 */
    public static final int NO_REDIR = 0;
    
	/**
	 * One redirection will occur and no more will be done
	 */
    public static final int ONE_REDIR = 1;
    
	/**
	 * Infinite redirections can occur
	 */
    public static final int ALLOW_REDIR = 2;

    static
    {
        Security.insertProviderAt(new Entrust(),1);
        Security.insertProviderAt(new IAIK(),2);

        Util.setEncoding("ISO8859_1"); // set up HTTP encoding
        try {
           Class.forName(com.wm.util.Config.getProperty("com.wm.ext.iaik.IaikSecureSocket", "watt.net.socketProvider"));
           gSSLSupport = SSL_128;
        }
        catch(ClassNotFoundException cnfe) {
           gSSLSupport = NO_SSL;
        }
        catch(Exception e) {
           gSSLSupport = NO_SSL;
        }

    }
	
	// RPC format type configured. The type is one of RPC_BIN, RPC_XML, or RPC_IDAT
	protected int rpc_type;
	
	// RPC binary version
	protected int rpc2Ver;
	
	// RPC IDATA version
	protected int binVer;

    // SSL support level detected at class load
    protected static int gSSLSupport;

	// Has the secure mechanism been turned on
	protected boolean secure;
	
	// has a connection been made
	protected boolean connected;

	// has the URL stream handler been set
	protected static boolean handlerSet;

	// current host:port of the server
	protected String server;	 
	
	// Basic authentication "user:pass" base64 encoded (note: deprecated)
	protected String basicAuth;

	// Fixed URI String
	protected String fixedUri;
	
	// List of servers 
	protected Values gServers;

	// Maximum tries allowed to connect to servers
	protected int gMaxTries;
	
	// Number of hosts available for cluster round robin connections
	protected int gNumHosts;
	
	// Array of hosts
	protected String[] gHosts;
	
	protected Values gErrorVal;
	
	// Number of redirections allowed
	protected int gAllowRedir;
	
	// Set from the "noLoadBal" entry of the server list
	protected boolean gNoLB;
	
	// Retry server to connect to
	protected String gRetryServer;

	protected boolean gClientLB;
	
	protected int gCurrentSvrIndex;
	
	// Loaded SSL private key and certificate chain
	protected Object gSSLCredentials;
	
	// string specifying the user preferences for the message locale to display
	protected String locale;
	
	protected int gStickyWait;
	
	/**
	* Constants for error manipulation returned from the server within a result
	* value, e.g. <code>clusterInvoke()</code>
	**/
	public final int CLUSTER_INVOKE_SUCCESS = 1;
	public final int CLUSTER_INVOKE_FAILED = 2;
	public final int CLUSTER_INVOKE_RETRY = 3;
	public final int CLUSTER_INVOKE_REDIRECT = 4;
	public final int CLUSTER_CONNECT_SUCCESS = 1;
	public final int CLUSTER_CONNECT_FAILED = 2;
	public final String RESULT_KEY = "cmresult";
	public final String RESULT_MSG_KEY = "cmresultStr";
	
	// sets the RPC format and initializes the cluster settings
	protected BaseContext(int rpcType)
	{
            setRPCType(rpcType);
            initVars();
	}
	

	// throws if no connection has been made
	protected synchronized void checkConnection() throws ServiceException
	{
		if(!connected)
			throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SVC_NOT_CON_TO_SERVER, "");
	}


	/**
	 *  BaseContext should be used as an abstract class, can not be instantiated
	 **/
	public BaseContext()
	{
	   this(RPC_BIN);
	}

       
   protected void cleanupSession() 
   {
     connected = false;
     fixedUri = null;
   }

	/**
	 * Stub for executing clusterAbortWithError service
	 * @exception Exception Should be thrown by the caller, user is notified of any errors
	 * we are dealing with
	 */
	protected abstract void clusterAbort() throws Exception;

	/**
	 * Stub for executing clusterCleanupConnection service
	 */
        protected abstract void clusterCleanupConnection();
	
	/**
	 * Stub for executing the clusterConnect service in subclass
	 * @param server hostname:port
	 * @param trustStore trusted certificate store
         * @param basicAuth deprecated
         * @param publicID client session id
	 * @return the integer result of clusterConnect service executed in the subclass
	 */
	protected abstract int clusterConnect(String server, byte[] trustStore, String basicAuth, String publicID);

	/**
	 * Stub for executing the clusterDisconnect service in subclass
	 */
	protected abstract void clusterDisconnect();
	
	/**
	 * Executes the requested service in a loop over the server hosts being used.
	 * In each iteration of the loop, a 'clusterConnect' service is executed
	 * with the next server in the list of available hosts.  Once a successful
	 * connection is made, the specified 'clusterSvcInvoke' service is executed
	 * and 2 variables are checked in the response: 'cmresult' and 'cmresultStr'.
	 * Possible values for 'cmresult' are:<blockquote>
	 *   1-sucessful invocation<br>
	 *   2-failed invocation<br>
	 *   3-retry invocation<br>
	 *   4-redirect invocation (when requested by the server)</blockquote>
	 * The 'cmresultStr' is used along with the result specified in 'cmresult'.
	 * If 'cmresult' returns a value of 4 (redirect), then a 
	 * clusterConnect service is executed using the server named in 'cmresultStr'.
	 * @param clusterServers Values pipeline object with any default Clustering Service input parameters set already
	 * @param maxTries maximum number of attempts to connect to a new host before quitting
	 * @param IFC name of IData package where service resides
	 * @param SVC name of IData service to execute
	 * @param inData input parameters to use for the clustered service
	 * @return IData output parameter specified by service
	 */
	protected final IData clusterInvoke(Values clusterServers, int maxTries, 
		String IFC, String SVC, IData inData) throws Exception
	{
	   return clusterInvoke(clusterServers, null, null, maxTries, IFC, SVC, inData);                
        }
	/**
	 * Executes the requested service in a loop over the server hosts being used.
	 * In each iteration of the loop, a 'clusterConnect' service is executed
	 * with the next server in the list of available hosts.  Once a successful
	 * connection is made, the specified 'clusterSvcInvoke' service is executed
	 * and 2 variables are checked in the response: 'cmresult' and 'cmresultStr'.
	 * Possible values for 'cmresult' are:<blockquote>
	 *   1-sucessful invocation<br>
	 *   2-failed invocation<br>
	 *   3-retry invocation<br>
	 *   4-redirect invocation (when requested by the server)</blockquote>
	 * The 'cmresultStr' is used along with the result specified in 'cmresult'.
	 * If 'cmresult' returns a value of 4 (redirect), then a 
	 * clusterConnect service is executed using the server named in 'cmresultStr'.
	 * @param clusterServers Values pipeline object with any default Clustering Service input parameters set already
	 * @param maxTries maximum number of attempts to connect to a new host before quitting
	 * @param IFC name of IData package where service resides
	 * @param SVC name of IData service to execute
	 * @param inData input parameters to use for the clustered service
	 * @return Values output parameter specified by service
	 */
	protected final Values clusterInvoke(Values clusterServers, int maxTries, 
		String IFC, String SVC, Values inData) throws Exception
	{
	   return clusterInvoke(clusterServers, null, null, maxTries, IFC, SVC, inData);
	}
	
	/**
	 * Executes the requested service in a loop over the server hosts being used.
	 * In each iteration of the loop, a 'clusterConnect' service is executed
	 * with the next server in the list of available hosts.  Once a successful
	 * connection is made, the specified 'clusterSvcInvoke' service is executed
	 * and 2 variables are checked in the response: 'cmresult' and 'cmresultStr'.
	 * Possible values for 'cmresult' are:<blockquote>
	 *   1-sucessful invocation<br>
	 *   2-failed invocation<br>
	 *   3-retry invocation<br>
	 *   4-redirect invocation (when requested by the server)</blockquote>
	 * The 'cmresultStr' is used along with the result specified in 'cmresult'.
	 * If 'cmresult' returns a value of 4 (redirect), then a 
	 * clusterConnect service is executed using the server named in 'cmresultStr'.
	 * @param clusterServers Values pipeline object with any default Clustering Service input parameters set already
	 * @param maxTries maximum number of attempts to connect to a new host before quitting
	 * @param IFC name of IData package where service resides
	 * @param SVC name of IData service to execute
	 * @param inData input parameters to use for the clustered service
	 * @param curServer current host name and port number to which the connection is established
	 * @return IData output parameter specified by service
	 */
	protected final IData clusterInvoke(Values clusterServers, String curSessionID, String curServer, int maxTries, 
		String IFC, String SVC, IData inData) throws Exception
	{
		Hashtable hRedirected = new Hashtable(10);
		String redirectedServer = null;
		boolean redirected = false;
		String curSrv = curServer;
		String curPort = null;
		String redirectingServer = null;
		boolean succeeded = false;
		IData outVal = null;
		String cbasicAuth = basicAuth;
		int numHosts = gNumHosts;
		String[] hosts = null;
		if (curServer == null)
			curSrv = curServer = server;
		curPort = curServer.substring(1+curServer.indexOf(":"));

		if (gHosts != null)
			hosts = gHosts.clone();
		hRedirected.clear();
		if (curSrv != null && curSrv.length() > 0)
			hRedirected.put(curSrv,curSrv);
for (int i = 0; i <= numHosts; i++) {
if (!(i == 0 && !redirected)) {          // start on second iteration only!
  if (hRedirected.size() > maxTries) break; // Don't attempt to connect more than we need
   if (!redirected)
   {
	  clusterCleanupConnection();
	  String host = hosts[i-1];
	  if (host != null && curPort != null)
	  {
		 // check if external load balancer used...
		 if (gNoLB)
			curSrv = curServer;  // ok, set curSrv from the server originally passed in
		 else
			curSrv = Strings.cat(host, ":", curPort);
	  }
	  else
		 continue;
	} else {
          if (isSecure() || isConnected() != true)
		clusterCleanupConnection();
	  redirectingServer = curSrv;
	  curSrv = redirectedServer;
	  redirected = false;
	}
	
        // if we have seen the host before on the last try, go back to the redirecting server
        if (hRedirected.get(curSrv) != null && redirectingServer != null && i == numHosts) 
        {
           curSrv = redirectingServer;
           redirectingServer = null;
           setAllowRedir(ONE_REDIR);
        }
	hRedirected.put(curSrv,curSrv);

        basicAuth = cbasicAuth;
        if (!isSecure() && isConnected()) 
        
		server = curSrv;
        else 
        {
           int result = clusterConnect(curSrv, null, basicAuth, curSessionID);
           if (result == CLUSTER_CONNECT_FAILED)
           {
		  continue; // failed to connect try another host
           }
        } 
} // if (!(i == 0 && !redirected)) 
	  
	  // Connected fine, now try to invoke requested service   
	  outVal = clusterSvcInvoke(IFC, SVC, inData);
	  if (outVal == null)
		throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SVC_FAILED_INVOKE, "");
	   
	  IDataCursor dc = (outVal).getCursor();
	  if(!dc.first(RESULT_KEY))
	  {
		dc.destroy();
		succeeded = true;
		break; // got what we want
	  }
	  
	  int result = Integer.parseInt((String)dc.getValue());	
	  dc.destroy();
	  if(result == CLUSTER_INVOKE_SUCCESS)
	  {
		succeeded = true;
		break;
	  }
	  if(result == CLUSTER_INVOKE_FAILED)
		throw new ServiceException(ValuesEmulator.getString(outVal, RESULT_MSG_KEY));
	  if(result == CLUSTER_INVOKE_RETRY)
	  {
		if(gNoLB && gStickyWait > 0)
			Thread.sleep(gStickyWait);
	  }
	  else if(result == CLUSTER_INVOKE_REDIRECT)
	  {
		redirectedServer = ValuesEmulator.getString(outVal, RESULT_MSG_KEY);
		redirected = true;
		setAllowRedir(ONE_REDIR);
		i--;
		// will redir to next server, so don't bump i
	  }
   }
   if (!succeeded)
	clusterAbort();
   return outVal; 
}
	
	/**
	 * Executes the requested service in a loop over the server hosts being used.
	 * In each iteration of the loop, a 'clusterConnect' service is executed
	 * with the next server in the list of available hosts.  Once a successful
	 * connection is made, the specified 'clusterSvcInvoke' service is executed
	 * and 2 variables are checked in the response: 'cmresult' and 'cmresultStr'.
	 * Possible values for 'cmresult' are:<blockquote>
	 *   1-sucessful invocation<br>
	 *   2-failed invocation<br>
	 *   3-retry invocation<br>
	 *   4-redirect invocation (when requested by the server)</blockquote>
	 * The 'cmresultStr' is used along with the result specified in 'cmresult'.
	 * If 'cmresult' returns a value of 4 (redirect), then a 
	 * clusterConnect service is executed using the server named in 'cmresultStr'.
	 * @param clusterServers Values pipeline object with any default Clustering Service input parameters set already
	 * @param maxTries maximum number of attempts to connect to a new host before quitting
	 * @param IFC name of IData package where service resides
	 * @param SVC name of IData service to execute
	 * @param inData input parameters to use for the clustered service
	 * @param curServer current host name and port number to which the connection is established
	 * @return Values output parameter specified by service, or null if there is none
	 */
	protected final Values clusterInvoke(Values clusterServers, String curSessionID, String curServer, int maxTries, 
		String IFC, String SVC, Values inData) throws Exception
	{
		IData id = null;
		if(inData != null)
		   id = inData.getIData();
		IData oid = clusterInvoke(clusterServers, curSessionID, curServer, maxTries, IFC, SVC, id);
		if (oid != null) {
			if (oid instanceof Values) 
				return (Values)oid;
			else
				return Values.use(oid);
	        } else {
			return null;
		}
	}
	
	

	/**
	 * Stub for executing the 'clusterSvcInvoke' service in the subclass.
	 * @param IFC name of IData package where service resides
	 * @param SVC name of IData service to execute
	 * @param inData input parameters to use for the clustered service
	 * @return the output of the invoked service
	 * @exception Exception thrown if service execution error or connection failed
	 */
	protected abstract IData clusterSvcInvoke(String IFC, String SVC, IData inData) throws Exception;
	
	/**
	 * Stub for executing the 'clusterSvcInvoke' service in the subclass.
	 * @param IFC name of IData package where service resides
	 * @param SVC name of IData service to execute
	 * @param inData input parameters to use for the clustered service
	 * @return the output of the invoked service
	 * @exception Exception thrown if service execution error or connection failed
	 */
	protected abstract Values clusterSvcInvoke(String IFC, String SVC, Values inData) throws Exception;
	
	
	
	/**
	 * Get the certificate store. Not implemented here; always throws.
	 * @exception ServiceException always
	 */
    public byte[] getCertificate(String certPath) throws ServiceException 
	{
		throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SVC_NOT_IMPL, "");
    }


      /**
       * Get the proper marshalling interface, per the type of RPC format
       * @return the properly instantiated marshaller
       */
      protected Object getCoder()
      {
         switch (rpc_type)
            {
            case RPC_XML:
                return new XMLCoder(true);
            case RPC_IDAT:
        		IDataBinCoder idb = new IDataBinCoder();
        		idb.setVersion(binVer);
        		return idb;
            case RPC_BIN:
            default:
        		return new RPCBinCoder2(rpc2Ver);
       	}
      }
			
	/**
	 * Return the name the of the server this client is connected to.
	 * This will include a host:port for the process it is connected to.
	 * @return The name of the server this client is connected to, or null if not connected.
	 */ 
	public String getConnectedServer()
      {
      return server;
      }


      /**
       * Return the host name of the server or proxy to connect to
	* @param hostport String describing the connection
	* @return the host name, or null if no connection has been specified
	*/
      protected String getHost(String hostport)
      {
      if(hostport == null || hostport.length() == 0)
         return null; 

       int pos = hostport.indexOf(':');
	if(pos < 0)
        return hostport;
      return hostport.substring(0, pos);
	}
	
	
	/**
     * Return the the current number of servers specified in the cluster list
     * @return the number of servers set for cluster communication
     */	
	public synchronized int getNumHosts()
	{
		return gNumHosts;
	}


        /**
	* Return the port of the server or proxy to connect to
	* @param hostport String describing the connection
	* @param defPort the default port
	* @return port number
	*/
      protected String getPort(String hostport, String defPort)
      {
      if (hostport == null)
         return "";

       int pos = hostport.indexOf(':');
	if(pos < 0 || pos == hostport.length()-1)
        return defPort;
      try
         {
         return hostport.substring(pos+1);
         }
      catch(NumberFormatException nfe)
         {
         return defPort;
         }
	}

        /**
         * Returns SSL level support supplied to users
         * @return the SSL Support levels (NO_SSL, SSL_128, SSL_40)
         */
        public static int getSSLSupport() { return gSSLSupport; }

	/**
     * Returns the host on which a service should be invoked
     * @return host on which a service should be invoked, or null
     * if client load balancing does not apply
     */
	protected final String getServerToInvoke()
	{
		if(gAllowRedir == NO_REDIR || gNoLB)
		   return null;
		if(gClientLB)
		{		
			int index;
			if(!isSecure() && gNumHosts > 0 && gServers != null)
			{
                                Values[] hosts;
                                synchronized(gServers)
                                {
				index = gCurrentSvrIndex ++;
				if(index >= gNumHosts)
				{    
					gCurrentSvrIndex = 0;
				    index = 0;
				}
			        hosts = (Values[])gServers.get("hosts");
				}
				
				if(hosts != null)
				{
					Values host = hosts[index];
					if(host != null)
					{
						String svr = (String)host.get("host");
						Integer port;
						if(isSecure())
						   port = (Integer)host.get("sport");
						else
						   port = (Integer)host.get("port");
					    StringBuffer sb = new StringBuffer(svr);
						sb.append(":").append(getPort(server, port.toString()));
						return sb.toString();
					}
				}
			}
		}
		
		// fell through, default to null
		return null;
	}

	/**
	 * Return List of servers as specified in the input/output signature of cluster_connect service
	 * @return the list of servers
	 */
	public synchronized Values getServers()
	{
		return gServers;
	}


	      /**
       * Returns a URL connection to this server (Wrapper around HttpURLConnection class in com.wm.net package)
       * @param ifc name of the package
       * @param svc name of the service
       * @return URLConnection actual connection to server
       * @exception ServiceException thrown if URL is not valid
       * @exception IOException thrown if connection failed
       */
      protected URLConnection getURLConnection(String ifc, String svc) throws ServiceException, IOException
      {
         String directive = com.wm.util.Config.getProperty("invoke","watt.server.invokeDirective");
         try
            {
            String base = Strings.cat(secure ? "https://" : "http://",
                                          getHost(server), ":",
                                          getPort(server, "5555"),
                                          (fixedUri == null) ?
                                          Strings.cat((new StringBuffer("/")).append(directive).append("/").toString(),
						      ifc, "/", svc) :
                                          Strings.cat(fixedUri, "?ifc=", ifc, "&svc=", svc, ""));
            URL url = new URL((fixedUri != null && basicAuth != null) ?
                              Strings.cat(base, "&auth=", basicAuth) : base);
            
            JournalLogger.logDebugPlus(1, CONTXT0001, 36, base);
            URLConnection uc = HttpURLConnection.getHttpURLConnection(url);
            uc.setDoOutput(true);
            return uc;
            }
         catch(MalformedURLException muex)
            {
            JournalLogger.logError(CONTXT0002, 36, muex);
            throw new ServiceException(muex);
            }
      }

     /**
      * 
      * Initialize variables.
      */
	private void initVars()
	{
		gClientLB = false;
		gCurrentSvrIndex = 0;
		gMaxTries = 10;
		gNumHosts = -1;
		gHosts = null;
		gServers = null;
		gAllowRedir = ALLOW_REDIR;
		gRetryServer = null;
    	rpc2Ver = RPCBinCoder2.getHighestVersionSupported();
		binVer = IDataBinCoder.getHighestVersionSupported();
		gStickyWait = Integer.parseInt(Config.getProperty("10000", "watt.server.cluster.stickyWait"));
	}


	/**
     * Is this clustered environment
     * @return return true if cluster environment, false if not
     */
	public boolean isClusteredEnv()
	{
		return (getNumHosts() > 0);
	}	

	/**
     * Has a connection been made
     * @return true if connected, false if not
     */
	public boolean isConnected()
	{
		return connected;
	}
	
	/**
     * Checks to see if the pipe to the server is broken when in cluster mode(non-sticky server)
     * @return true if no load balancing is used or the connection cannot be opened
     */
	protected boolean isPipeBroken(String ifc, String svc) 
	{

		if(gNoLB)
			return true;
		
		try {
			URLConnection uc = getURLConnection(ifc, svc);
			uc.connect();
			return false;
		} catch(Exception e) {
			return true;
		}
		
	}
	
	/**
     * Is this a secure connection
     * @return return true if SSL is turned on, false if not
     */
	public boolean isSecure()
	{
		return secure;
	}
      
     /**
      * Install the URL stream handler
      */
	protected void loadWmHandler()
	{
		if(com.wm.util.Config.getProperty("false", 
		                            "watt.net.useURLFactory").equalsIgnoreCase("true"))
		{
		      try
		      {
		         Class c = Class.forName("com.wm.net.URLStreamHandlerFactory");
		         if(c != null)
		         {
		            java.net.URL.setURLStreamHandlerFactory((URLStreamHandlerFactory)c.newInstance());
		            handlerSet = true;
		         }
		      }
		      catch(Throwable t)
		      {
		      }
		}
		else
		{
		  // register the protocol handler package path
		  com.wm.util.Config.setProtocolPath();
		  handlerSet = true;
		}
	}


	/**
     * Set whether or not to allow performance of a client load balance when
	 * clusterInvoking specified services
	 * @param val whether or not to allow performance of client load balance
     */
	public void setAllowClientLB(boolean val)
	{
		gClientLB = val;
	}
	
	
	/**
     * Specify the amount of retries, if any, to try connecting to 
     * redirected servers after the servers have already been tried.  Setting
     * the level to allow redirection may result in an infinite loop if the 
     * servers to which we are redirected keep redirecting.
     * @param level The amount of time to try redirection (NO_REDIR, ONE_REDIR, 
         * ALLOW_REDIR)
     */
	public void setAllowRedir(int level)
	{
		 gAllowRedir = level;
	}
   
	/**
     * Specify whether or not to allow more than one re-direct
     * @param val allow the client to be re-directed to other servers
     */
	public void setAllowRedir(boolean val)
	{
		 gAllowRedir = val ? ALLOW_REDIR : NO_REDIR;
	}
   
	/**
     * Specifies the username and password to be used by the client when
     * connecting using Basic Authentication (deprecated)
     * @param user name for authentication
     * @param pass password for authentication
     */
	public void setAuthentication(String user, String pass)
	{
      if(user != null && user.length() > 0)
	  {
		 if(pass != null)
            basicAuth = Base64.encode(Strings.cat(user, ":", pass));
         else
    	     basicAuth = Base64.encode(Strings.cat(user, ":"));
	  }
      else
    	 basicAuth = null;
	}
	/**
       * Set the binary coder version. Versions above the highest one supported
       * by the coder are lowered to it. Default is the highest level supported by the coder.
       * @param v the version to use
       * @see com.wm.util.coder.IDataBinCoder
       */
    public void setBinVer(int v)
    {
       	int highest = IDataBinCoder.getHighestVersionSupported();
       	if (v > highest)
       		binVer = highest;
       	else
       		binVer = v; 
    }
    
	/**
	 * Set the fixed URI by which we'll make service invocations.  For IS, 
	 * the normal format is <code>protocol://host:port/invoke</code>, where
	 * <ul>
	 * <li><code>protocol</code> is <code>http</code> for non-SSL connections 
     *     and <code>https</code> for SSL connections.
	 * <li><code>host</code> is the FQHN for the machine on which the server
	 *     is running
	 * <li><code>port</code> is the default port for non-SSL connections or the 
     *     default port for SSL connections to the IntegrationServer
	 * <li><code>invoke</code> is the directive for generating IS service
	 *     invocations.  By default, it is set to <code>invoke</code>.
	 * </ul>  
	 * Alternatively, you can set the fixed URI such that it resolves to a servlet 
     * which is responsible for invoking IS services directly
	 * @param uri the service invocation URI to use as as the base of all invocations
	 */
    public void setFixedUri(String uri)
    {
      fixedUri = uri;
    }

	/**
	 * Set "invoke" directive to be used in generating service invocations.  By
     * default, <code>invoke</code> is set to <code>invoke</code>.
	 * @param directive string representing the "invoke" directive to use
	 */
    public void setInvokeDirective(String directive)
    {
      if(directive == null || directive.length() == 0)
         com.wm.util.Config.setProperty("watt.server.invokeDirective", null);
      else
         com.wm.util.Config.setProperty("watt.server.invokeDirective", directive);
    }
    
	/**
	 * Specify the locale to use for resolving message text
	 * @param locale the locale
	 */
	public void setLocale(Locale locale)
	{
		this.locale = locale.toString();
	}

	/**
	 * Specifies the host and optional port  (and possibly user/pass) to be used for proxy. Specifying null or empty host 
     * turns off proxy.
	 * @param host Specify null or empty host to turn of proxy. Optional port can be specified after a : following 
     * host name eg: proxyhost:3128
	 * @param user optional name of the user for proxy authentication
	 * @param pass optional password of the user for proxy authentication
	 * 
	 **/
	public void setProxy(String host, String user, String pass)
	{
    if(host == null || host.length() == 0 || host.equals(":"))
	{
       System.getProperties().remove("watt.net.proxyHost");
       System.getProperties().remove("watt.net.proxyPort");
       System.getProperties().remove("watt.net.proxyUser");
       System.getProperties().remove("watt.net.proxyPass");
	}
	else
	{
       System.getProperties().put("watt.net.proxyHost", getHost(host));
       System.getProperties().put("watt.net.proxyPort", getPort(host, "80"));
       if(user != null)
          System.getProperties().put("watt.net.proxyUser", user);
       if(pass != null)
          System.getProperties().put("watt.net.proxyPass", pass);
	}
   }
   
   
  /**
    * Set whether to use the binary, XML, or IDATA RPC format.<br>
    * The currently supported types:
    * <ul>
    * <li> RPC_BIN<br>
    * This the default type</li>
    * <li> RPC_XML </li>
    * <li> RPC_IDAT</li>
    * </ul>
    *
    * @param type the RPC format (RPC_BIN, RPC_XML, or RPC_IDAT)
    */
   public void setRPCType(int type)
   {
	   rpc_type = type;
   }
   
   	public void setRetryServer(String retryServer)
	{
		gRetryServer = retryServer;
	}


   /**
    * Set the version of the binary coder used. By default, the highest
    * released binary coder version is used; higher versions are lowered to it.
    * @see com.wm.util.coder.RPCBinCoder2
    */
    public void setRpc2Ver(int v)
    {
	    	int highest = RPCBinCoder2.getHighestVersionSupported();
	    	if (v > highest)
	    		rpc2Ver = highest;
	    	else
	    		rpc2Ver = v;
	}

	/**
	 * Specify the client certificate, its private key and the CA certificate.
	 * Errors are logged, not thrown.
	 *
	 * @param cert client certificate path
	 * @param privKey private key path
	 * @param cacert CA certificate path
	 */
    public void setSSLCertificates(String cert, String privKey, String cacert)
    {
	    try { 
		String[] certChain = new String[2];
		certChain[0] = cert;
		certChain[1] = cacert;
		setSSLCertificates(privKey, certChain);
	    } catch (Exception e) { 
		JournalLogger.logDebugPlus(1, CONTXT0002, 36, e.getMessage());
	    }
	}
    /**
   	 * Specify the X.509Certificates (in PEM format) located in a file.
	 *
	 * @param privKey File containing the private key
	 * @param chain PEM encoded chain to install on client
	 */
    public void setSSLCertificates(String privKey, String[] chain) throws CertificateException, IOException, InvalidKeyException
    {
	    Object obj = TrustManager.loadKeyAndChain(privKey, chain);
	    if (obj != null)
	    {
    		gSSLCredentials = obj;
    		TrustManager.setKeyAndChain(gSSLCredentials);
	    }
	    	
	}

  /**
   * Set whether to use a secure connection/SSL.
   * @param sec <code>true</code> if connection is to be secure
   */
   public void setSecure(boolean sec)
   {
	   secure = sec;
   }


	/**
	 * Specifies the host and optional port for secure proxy. Specifying null or empty host 
     * turns off proxy.
	 * @param host Eg: proxyhost:5099
	 * @param user optional user name /host validation
	 * @param pass optional password
	 **/
	public void setSecureProxy(String host, String user, String pass)
	{
    if(host == null || host.length() == 0 || host.equals(":"))
	{
       System.getProperties().remove("watt.net.secureProxyHost");
       System.getProperties().remove("watt.net.secureProxyPort");
       System.getProperties().remove("watt.net.secureProxyUser");
       System.getProperties().remove("watt.net.secureProxyPass");
	}
	else
	{
       System.getProperties().put("watt.net.secureProxyHost", getHost(host));
       System.getProperties().put("watt.net.secureProxyPort", getPort(host, "80"));
       if(user != null)
          System.getProperties().put("watt.net.secureProxyUser", user);
       if(pass != null)
          System.getProperties().put("watt.net.secureProxyPass", pass);
	}
   }
   
   /**
	 * Set the list of host:port combos that will be used by the clustered services
	 * @param servers Values list of servers
	 */
	public synchronized void setServers(Values servers)
	{
		gServers = servers;
		if(gServers == null)
		{
			gNumHosts = 0;
			return;
		}
			
		try
		{
			Values[] hosts = (Values[])servers.get("hosts");
			
			// set number of hosts to be equal to value of hosts given
			// unless it is greater than the max tries!
			gNumHosts = (hosts.length > gMaxTries) ?  gMaxTries : hosts.length;
			gHosts = new String[gNumHosts];
			
			for(int j=0; j < gNumHosts; j++)
				gHosts[j] = (String) hosts[j].get("host");
				 
			gNoLB = Boolean.valueOf((String)servers.get("noLoadBal")).booleanValue();				
		}
		catch(Exception e)
		{
			gNumHosts = 0;
		}
		
	}	
	
	/**
     * Check if an IData tree returned from invoking a service has an error on it.
     * If so, throw an error
     */
	static public void throwIfError(IData data) throws ServiceException
	{	  
	  if(data == null)
		return;

	  IDataCursor dc = data.getCursor();
	  if(dc.first("$errorInfo"))
	  {
		dc.destroy();
		throw new ServiceException(Values.use(data));  // wrap the error pipeline in a Values
	  }
	  if(dc.first("$errorType"))
	  {
		String errorType = (String)dc.getValue();
		String error = null, errorDump = null, redirected = null, locError = null;
		if(dc.first("$error"))
		  error = (String)dc.getValue();
		if(dc.first("$localizedError"))
		  locError = (String)dc.getValue();
		if(dc.first("$errorDump"))
		  errorDump = (String)dc.getValue();
		if(dc.first("$redirected"))
		  redirected = (String)dc.getValue();
		dc.destroy();		
		throw new ServiceException(error, locError, errorType, errorDump, redirected);
	  }
	  dc.destroy();
	}
	
	static public void throwIfError(Values data) throws ServiceException
	{
	  throwIfError(data.getIData());
	}
}
