package com.wm.net;

import com.wm.net.resources.NetExceptionBundle;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

/**
*	HTTP and HTTPS.
*	This class implements the 1.1 version of the HTTP protocol.
*/
public class NetURLConnection extends HttpURLConnection
{

	public static final int NETSVC0012 =12;
	public static final int NETSVC0013 =13;
	public static final int NETSVC0014 =14;
	public static final int NETSVC0015 =15;
	public static final int NETSVC0016 =16;
	public static final int NETSVC0017 =17;
	public static final int NETSVC0018 =18;
	public static final int NETSVC0020 =20;

	//random number generator
	static Object cRandomGenerator = null;

	// proxy related data
	private Object gParams = null;
	String gProxyId = "";

	//Secure Socket vendor
	static String cSecureSocketClass = null;
	SocketProviderIf gSecureSocketProvider = null;

	public NetURLConnection (URL u)
	{
		super(u);
		setPersonality(u.getProtocol());
	}

	/**
	*  sub-class of HttpURLConnection
	*/
	public synchronized void connect() throws IOException {
	    // setPersonality sets defaultPort to 443 only for https and to 80 otherwise, so every
	    // non-https protocol takes the plain path.
	    if (defaultPort == 80)
		httpConnect();
	    else
		httpsConnect();
	}

	/**
	*	@Override com.wm.net.HttpURLConnection/getInputStream.
	*	Does specific fixes for https if necessary.
	*/

	public synchronized InputStream getInputStream() throws IOException {
	    int     retry = 0;
	    String  redir = null;
	    boolean needauth = true;
	    boolean startHandshake = false;
	    try {
		// the loop is left only by returning the stream or by an exception
		while (needauth) {
		    if (!connected) {
			connect();
		    }
		    if (!outputOpen) {
			int method = HttpHeader.getMethodValue(getRequestMethod());
			if (method == 2)
			    genQuery(0);
			else
			    genQuery(method);
			// When output was opened, postOutput writes the request instead of the bare header.
			outputStream.write(EncUtil.getNetBytes(requestHeader.toString()));
		    } else {
			postOutput.writeToStream(outputStream);
		    }
		    outputStream.flush();
		    // Read the response header
		    responseHeader = new HttpHeader(2, url);
		    responseHeader.read(inputStream);

		    /**
		    * If authentication required, do it here and retry
		    */
		    int code = getResponseCode();
		    if (code == 401) {
			if (HttpURLConnection.getAuthListener() == null) {
			    String responseChallenge=null;
			    String candidate = null;

			    // Find a header for which we support the authentication mechanism
			    for(int i=0;responseChallenge==null && i<responseHeader.getNumFields();i++) {

				if(responseHeader.getFieldAttribute(i).equals("WWW-Authenticate")) {
				    candidate = responseHeader.getFieldValue(i);

				    // Accept the scheme if the current handler can process it,
				    // otherwise if a handler is registered for it
				    if (authHandler!=null && authHandler.canProcess(candidate)) {
					responseChallenge = candidate;
				    } else if (HttpAuthManager.getAuthHandler(candidate) != null) {
					responseChallenge = candidate;
				    }
				}
			    }

			    // The handler is looked up only when none is set. An existing handler is kept even
			    // if another handler was the one that accepted the challenge.
			    if(authHandler==null) {
				authHandler = HttpAuthManager.getAuthHandler(responseChallenge);
			    }

			    String newAuth = null;
			    if(authHandler != null)
				newAuth = authHandler.getHttpAuth(responseChallenge);
			    // A null result here means either no handler was found or the handler declined.
			    if(newAuth == null) {
				throw new com.wm.net.NetException(com.wm.net.resources.NetExceptionBundle.class, com.wm.net.resources.NetExceptionBundle.AUTH_REQUIRED, "", getResponseMessage());
			    }

			    // If the authenticator needs keep alive, set it in the request.
			    if(authHandler.needKeepAlive()) {
				requestHeader.setField("Connection", "Keep-Alive");
			    }

			    requestHeader.setField("Authorization", newAuth);

			    // Check for a response body from a 401 response and close the
			    // connection if needed.
			    String contentLen = responseHeader.getFieldValue("Content-Length");
			    // Drains the 401 body so its bytes are not read as the start of the next response.
			    // A non-numeric Content-Length throws NumberFormatException, which is not an
			    // IOException.
			    int len = 0;
			    if(contentLen != null && contentLen.length() > 0) {
				len = Integer.parseInt(contentLen);
			    }
			    // there may be a response body to read!
			    if( len > 0 ) {
				int ii;
				byte[] temp = new byte[4096];
				while( len > 0 ) {
				    ii = inputStream.read(temp);
				    if (ii < 0) break;
				    len -= ii;
				}
			    }
			    // The connection is dropped only on the first challenge. Later challenges, as in
			    // multi-step schemes, are answered on the same connection, so the 401 body must be
			    // drained first.
			    if(!startHandshake) {
				startHandshake = true;
				disconnect();
			    }
			    continue;	// start over
			} else {
			/* an authentication listener is registered */
			    String newAuth = HttpURLConnection.getAuthListener().getHttpAuth(responseHeader.getFieldValue("WWW-Authenticate"));
			    if(newAuth==null) {
				throw new com.wm.net.NetException(com.wm.net.resources.NetExceptionBundle.class, com.wm.net.resources.NetExceptionBundle.AUTH_REQUIRED, "", getResponseMessage());
			    }
			    requestHeader.setField("Authorization", newAuth);
			}
		    } else if (code == 407) {
			if (HttpURLConnection.getAuthListener() == null) {
			    String responseChallenge = null;
			    String candidate = null;

			    // Find a response header for which the authentication
			    // mechanism is accepted
			    for (int i=0; responseChallenge == null &&
				     i < responseHeader.getNumFields(); i++)
			    {

				if(responseHeader.getFieldAttribute(i).equals(
				    "Proxy-Authenticate"))
				{
				    candidate = responseHeader.getFieldValue(i);

				    // Accept the scheme if the current handler can process it,
				    // otherwise if a handler is registered for it
				    if (authHandler != null && authHandler.canProcess(candidate)) {
					responseChallenge = candidate;
				    } else if (HttpAuthManager.getAuthHandler(candidate) != null) {
					responseChallenge = candidate;
				    }
				}
			    }

			    if (authHandler == null) {
				authHandler = HttpAuthManager.getAuthHandler(responseChallenge);
			    }

			    String newAuth = null;
			    if (authHandler != null) {
				newAuth = authHandler.getHttpAuth(responseChallenge);
			    }
			    if (newAuth == null) {
				IOException ioe = new IOException ("Proxy Authorization Required: " + getResponseMessage());
				JournalLogger.log(9998, 64, ioe);
				throw ioe;
			    }
			    // If the authenticator needs keep alive, set it in the request.
			    if (authHandler.needKeepAlive()) {
				requestHeader.setField("Proxy-Connection", "Keep-Alive");
			    }

			    requestHeader.setField("Proxy-Authorization", newAuth);

			    // Check for a response body from a 407 response and close the
			    // connection if needed.
			    String contentLen = responseHeader.getFieldValue("Content-Length");
			    int len = 0;
			    if (contentLen != null && contentLen.length() > 0) {
				len = Integer.parseInt(contentLen);
			    }
			    // there may be a response body to read!
			    if (len > 0) {
				int ii;
				byte[] temp = new byte[4096];
				while (len > 0) {
				    ii = inputStream.read(temp);
				    if (ii < 0) break;
				    len -= ii;
				}
			    }
			    // start over
			    if (!startHandshake) {
				startHandshake = true;
				disconnect();
			    }
			    continue;
			} else {
			    /* an authentication listener is registered */
			    String newAuth = HttpURLConnection.getAuthListener().getHttpAuth(responseHeader.getFieldValue("Proxy-Authenticate"));
			    if (newAuth == null) {
				IOException ioe = new IOException ("Proxy Authorization Required: " +getResponseMessage());
				JournalLogger.logCritical(9998, 64, ioe);
				throw ioe;
			    }
			    requestHeader.setField("Proxy-Authorization", newAuth);
			}
		    } else if (code == 504) {
		    } else if (code >= 501 && code < 600)
			throw new com.wm.net.NetException(com.wm.net.resources.NetExceptionBundle.class, com.wm.net.resources.NetExceptionBundle.SERVER_ERROR, "", getResponseMessage());

		    // update cookie list for this server.
		    updateCookieList(cookies, responseHeader.getCookies(), getURL().getHost());

		    /*
		     * Record the url from which this header came. We can't
		     * set the url once connected.
		     */
		    baseUrl = responseHeader.getBaseURL();

		    // log warning and check for redirects
		    if(code >= 300 && code < 400) {
			redir = responseHeader.getFieldValue("location");
		    } else {
			redir = null;
		    }

		    if(redir != null) {
			// retry is incremented before the check. With maxRedirects 5, five redirects are
			// followed and the sixth throws MAX_REDIRECTS.
			JournalLogger.logDebugPlus(1, NETSVC0013, 64, redir);
			// disconnect from this server and connect to new location
			if(++retry > HttpURLConnection.maxRedirects) {
			   throw new NetException(com.wm.net.resources.NetExceptionBundle.class, com.wm.net.resources.NetExceptionBundle.MAX_REDIRECTS, "", String.valueOf(HttpURLConnection.maxRedirects));
			}

			// set up the new URL
			URL prevUrl = url;
			url = new URL(url, redir);
			if (!url.getHost().equalsIgnoreCase(prevUrl.getHost()))
			    requestHeader.clearField("Authorization");
			// needauth also means "send again": redirects and 401 or 407 retries all go through the
			// reset branch below.
			needauth = true;
		    }	else
			needauth = (code == 401 || code == 407);

		    if (!needauth) {
			boolean keepAlive = false;
			String connHdr =
			responseHeader.getFieldValue ("connection");
			String clenHdr =
			responseHeader.getFieldValue ("Content-Length");

			/**
			 * Judge whether server corresponds to HTTP/1.1 or not
			 */
			String httpVer = responseHeader.getVersion();

			// Keep-alive needs a Content-Length. For example, with no Connection header,
			// Content-Length 512 and HTTP/1.1 it applies; the same headers on HTTP/1.0, or
			// "Connection: close", give the raw stream.
			if (( (connHdr != null && !connHdr.equalsIgnoreCase("close"))
			      && clenHdr != null)
			    || (connHdr == null && clenHdr != null && httpVer.equals("HTTP/1.1")))
			    keepAlive = true;

			/* if we are going through a proxy, Connection should be interpreted as
			Proxy-Connection
			*/
			if (!keepAlive && usingProxy == true) {
			    connHdr = responseHeader.getFieldValue ("Proxy-Connection");
			    keepAlive = (connHdr != null) &&
				connHdr.equalsIgnoreCase ("keep-alive") && clenHdr != null;
			}

			InputStream is = null;
			// The server does not close a kept-alive connection to end the body, so the stream is
			// bounded by the declared length.
			if (keepAlive) {
			    int len = 0;
			    len = Integer.parseInt(clenHdr);
			    is = new HttpInputStream(inputStream, len);
			} else {
			    is = inputStream;
			}
			return is;
		    } else {
			// On a resend only the header is written (outputOpen is false), so Content-Length is
			// cleared to match. Cookie is cleared because cookies belong to the old host.
			outputOpen = false;
			setPersonality(url.getProtocol());
			requestHeader.setRequestUrl(url);

			// update the "host:" header
			String h = url.getHost();
			int p = url.getPort();
			// getPort is -1 when the URL gives no port. For example, "example.com" with port 8080
			// becomes "example.com:8080"; with no port it stays bare.
			if (p > 0) h = h+":"+p;
			requestHeader.setField("Host",h);
			requestHeader.clearField("Cookie");
			requestHeader.clearField("Content-Length");
			disconnect();
		    }
		    //while (needauth)
		}
	    }
	    catch (IOException e) {
		throw e;
	    }
	    // required by the compiler; the loop above only ends by return or exception
	    return inputStream;
	}

	/**
	*  sub-class of HttpURLConnection
	*/
	public synchronized void httpConnect() throws IOException {

	    if(!connected) {
		Socket socket = null;
		if ( proxyHost != null
		&& proxyHost.length() > 0 && usingProxy ) {
		    if (JournalLogger.isLogEnabledDebugPlus( 2, NETSVC0014, 64 )) {
			JournalLogger.logDebugPlus( 2, NETSVC0014, 64, url.toString(), proxyHost+":"+proxyPort );
		    }

		    // connect to the proxy
		    int port;
			// An absent or unparsable proxy port falls back to defaultPort, which is 80 on this
			// path.
			if(proxyPort != null){
				try{
					port = Integer.valueOf(proxyPort);
				}catch(NumberFormatException e){
					//use defaultPort if we couldn't parse the Port
					port = defaultPort;
				}
			} else {
				port = defaultPort;
			}
			String host = proxyHost;
			socket = new Socket(proxyHost,port);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(gTimeout);
		} else {
		    if (JournalLogger.isLogEnabledDebugPlus( 2, NETSVC0015, 64 )) {
			JournalLogger.logDebugPlus( 2, NETSVC0015, 64, url.toString() );
		    }
		    int port;
		    String host;

		host = url.getHost();
		port = url.getPort();
			// URL.getPort returns -1 when the URL has no explicit port.
			if(port<0){
			port = defaultPort;
		    }

			socket = new java.net.Socket(url.getHost(),port);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(gTimeout);
		}
		// setup streams
		inputStream  = new java.io.BufferedInputStream(socket.getInputStream());
		outputStream = socket.getOutputStream();
		connected = true;
	    }
	}

	/**
	 * Custom SSL Connection code.
	 */
	public synchronized void httpsConnect() throws IOException
	{
		// checked before the try: its IOException handler asks the provider whether to retry
		if (!connected && gSecureSocketProvider == null) {
			throw new NetException(com.wm.net.resources.NetExceptionBundle.class, com.wm.net.resources.NetExceptionBundle.SSL_NOT_AVAILABLE, "");
		}
		try {
			if(!connected) {
				gProxyId = "<none>";

				if (gSecureProxyHost != null
				&& gSecureProxyHost.length() > 0 & usingProxy) {
					if (gSecureProxyPort != null
					&& gSecureProxyPort.length() > 0) {
						gProxyId = Strings.cat(gSecureProxyHost,":",gSecureProxyPort);
					} else
						gProxyId = Strings.cat(gSecureProxyHost,":", Integer.toString( defaultPort ) );
				}

                gSecureSocketProvider.setup();

				// The generator is static, so it is created once and shared by every connection.
				if (cRandomGenerator == null)
					cRandomGenerator = gSecureSocketProvider.newRandomGenerator();
                                gSecureSocketProvider.setRandomGenerator(cRandomGenerator);

				trySSLConnect();
			}//if not connected
		} catch (NoClassDefFoundError e) {
			String message = "SSL libraries not installed: "+ e.getMessage();
			JournalLogger.logError( NETSVC0016, 64, message );
			throw new IOException(message);
		} catch (IOException e) {
                    // The provider decides whether to retry. Only one retry is made, and its
                    // failure propagates unwrapped.
                    boolean retry = gSecureSocketProvider.handleIOException(e);
                    if(!retry) throw new IOException(e.toString());
                    //else
	        trySSLConnect();
		} catch (Exception e) {
			// Any other failure, including one from setup, becomes an IOException that carries
			// only its toString.
			throw new IOException(e.toString());
		}
	}//httpsConnect

	/**
	*	Set the defaults for the NetURLConnection class.
	*	1. Create the random generator from the default secure socket provider.
	*	2. Install the URL stream handler factory or set the protocol path.
	*/
	public static void init() {

        // The provider is instantiated only to seed cRandomGenerator. On failure the generator
        // stays null, and httpsConnect creates it later.
        String provider = Config.getProperty(SocketProvider.DEF_PROVIDER, SocketProvider.SECURESOCKET_PROVIDER_PROP);
		try{
            Class c = Class.forName(provider);
			SocketProviderIf csp = (SocketProviderIf)c.newInstance();
			//if last time no generator, establish a new one
			if (cRandomGenerator == null)
				cRandomGenerator = csp.newRandomGenerator();
		}
		catch ( Exception e ) { }

		//find and use URL factory
        if (Config.getProperty("false", "watt.net.useURLFactory").equalsIgnoreCase("true")) {
            try {
                // The JDK allows this factory to be set once per JVM. A second call throws an
                // Error, which is ignored.
                URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
            } catch(Throwable e ) {
            }
        } else {
            Config.setProtocolPath();
        }
	}

	/**
	*	Send proxy a connect request
	*/
	public int sendConnectRequest( int targetPort )
	throws IOException {
		int currentReqType, currentConPort;

		// The request type and port are changed for the proxy request, then restored so the
		// tunnelled request keeps its own.
		if (outputOpen == false) {
			currentReqType = requestHeader.getRequestType();
			currentConPort = requestHeader.getConnectPort();
			requestHeader.setConnectPort( targetPort );
			requestHeader.setRequestType( 4 );
			requestHeader.setUsingProxy( usingProxy );

			outputStream.write(EncUtil.getNetBytes(requestHeader.toString()));
			requestHeader.setRequestType( currentReqType );
			requestHeader.setConnectPort( currentConPort );

		} else {
			postOutput.writeToStream( outputStream );
		}
		outputStream.flush();

		//read the return from proxy
		HttpHeader rsphdr = new HttpHeader( 2 );
		rsphdr.read( inputStream );
		if (JournalLogger.isLogEnabledDebugPlus( 5, NETSVC0017, 64 )) {
			JournalLogger.logDebugPlus( 5, NETSVC0017, 64, rsphdr.getResponseMessage() );
		}

		// Any status other than 200 throws an IOException whose message has the form "403
		// Forbidden". The method otherwise always returns 0.
		if (rsphdr.getResponseCode() == 200 ) {
			rsphdr = null;
			return 0;
		}
		else {
			String error = Integer.toString( rsphdr.getResponseCode() ) + " " + rsphdr.getResponseMessage() ;
			rsphdr = null;
			throw new java.io.IOException(error);
		}
	}

	/**
	*	Set the personality for making the connection from the protocol:
	*	default port, proxy use, proxy authentication and, for https,
	*	the secure socket provider.
	*/
	public void setPersonality(String protocol)
	{
		// This is reset on each call because getInputStream calls setPersonality again after a
		// redirect, which may switch protocol.
		usingProxy = false;
		/***
		*	set for socket type
		*/
		if (protocol.equalsIgnoreCase("https")) {
			defaultPort = 443;

			//1. check for proxy server in setPersonality
			//2. establish connection to proxy
			//3. send a CONN connect to proxy
			//4. establish ssl connection here
			if(gSecureProxyHost != null && gSecureProxyHost.length()>0) {
				usingProxy = HttpURLConnection.isProxyAllowed(url.getHost());
			}

			//proxy authentication
			if(gSecureProxyUser != null && gSecureProxyUser.length() > 0)
				requestHeader.setField("Proxy-Authorization","Basic "+Base64.encode(Strings.cat(gSecureProxyUser,":",gSecureProxyPass)));

			//load the secure socket provider

			if (cSecureSocketClass == null) {
				// The class name is read once and cached statically, so later configuration
				// changes are not seen.
				cSecureSocketClass = Config.getProperty(SocketProvider.DEF_PROVIDER, SocketProvider.SECURESOCKET_PROVIDER_PROP);
			}
			try{
				Class c = Class.forName(cSecureSocketClass);
				gSecureSocketProvider = (SocketProviderIf)c.newInstance();
			}
			catch(ClassNotFoundException e){
				// On failure only a log entry is written and gSecureSocketProvider is not
				// replaced; if it is still null, httpsConnect reports SSL_NOT_AVAILABLE.
				JournalLogger.logError(NETSVC0012, 64, cSecureSocketClass);
			}
			catch(Exception e){
				JournalLogger.logError(NETSVC0018, 64, cSecureSocketClass);
			}

		} else {
			defaultPort = 80;
			if(proxyHost != null && proxyHost.length()>0) {
				usingProxy = HttpURLConnection.isProxyAllowed(url.getHost());
			}
			//proxy authentication
			if(proxyUser != null && proxyUser.length() > 0) {
				requestHeader.setField("Proxy-Authorization","Basic "+Base64.encode(Strings.cat(proxyUser,":",proxyPass)));
			}
		}
	}

	/**
	*	Opens the secured socket, tunnelling through the secure proxy
	*	with a CONNECT request when one is used.
	*/
	public void trySSLConnect() throws IOException {
		//secured data transfer
		Socket socket = null;
		int port;
		JournalLogger.logDebugPlus( 2, NETSVC0014, 64, url.toString(), gProxyId );
		if ( gSecureProxyHost != null
			&& gSecureProxyHost.length() > 0 && usingProxy ) {

			// A non-numeric port throws NumberFormatException here, whereas httpConnect falls back
			// to defaultPort.
			if (gSecureProxyPort != null
				&& gSecureProxyPort.length() > 0)
				port = Integer.valueOf(gSecureProxyPort);
			else
				port = defaultPort;

			// The CONNECT exchange goes to the proxy in clear. TLS starts only after the proxy
			// answers 200.
			gSecureSocketProvider.setAutoHandshake(false);
		   socket = gSecureSocketProvider.newSocket(gSecureProxyHost, port);
		   socket.setSoTimeout(gTimeout);

		   inputStream = new java.io.BufferedInputStream(gSecureSocketProvider.getSocketInputStream());
                   outputStream = gSecureSocketProvider.getSocketOutputStream();

		   //talk to proxy to continue
			int targetPort = url.getPort();
			if ( targetPort < 0 )
				targetPort = defaultPort;
			try {
			//send a connection request CONNECT
			sendConnectRequest( targetPort );
		   //initiate handshake
			gSecureSocketProvider.setAutoHandshake(true);
			gSecureSocketProvider.startHandshake();
			} catch (IOException e) {
				socket.close();
				throw e;
			}

		} else {//direct connection from here
			//server and its port
			port = url.getPort();
			if (port < 0)
				port = defaultPort;

			socket = gSecureSocketProvider.newSocket(url.getHost(), port);
			socket.setSoTimeout(gTimeout);
		}

		// setup streams
		inputStream = new java.io.BufferedInputStream(socket.getInputStream());
		outputStream = new java.io.BufferedOutputStream(socket.getOutputStream());
		connected = true;
	}

	public boolean usingProxy() {
		return usingProxy;
	}
}
