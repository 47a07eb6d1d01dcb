package com.solrator.toolkit.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Vector;

public class HttpManagerClient extends ManagerTransport 
{
    /**
     * This string is appended to a POST URL indicating the
     * PKIX protocol version code
     */
    public static final String PROTOCOL_PKIXCMP= "PKIXCMP";

    /**
     * This string is appended to a POST URL indicating the
     * PKIX protocol version code
     */
    public static final String PROTOCOL_PKIX4= "PKIX4";

    /**
     * This string is appended to a POST URL indicating the
     * HTTP protocol GET method should not read the manager response
     */
    public static final String RESPONSE_NOREAD= "NOREAD";

    /**
     * This string is appended to a POST URL indicating the
     * HTTP protocol GET method should read manager response
     */

    public static final String RESPONSE_READ= "READ";

    /**
     * This string is appended to a POST URL indicating the
     * HTTP protocol continues an existing session
     */

    public static final String REQUEST_CONTINUE= "CONTINUE";
    /**
     * This string is appended to a POST URL indicating the
     * HTTP protocol begins a new session
     */
    public static final String REQUEST_BEGIN= "BEGIN";
    /**	
     * The protocol supported by this client: true for PKIXCMP,
     * false for PKIX4
     */
    private boolean usePkixCmp;
    private int port2;// Port of the URL.
    private Vector extraHeaders;
    private java.net.URL url;
    private String proxyHost;
    private int    proxyPort;
    private static boolean traceEnabled;
    private byte[] data;
    private Vector cookies;
    private boolean beginPending;
    private boolean connected = false;



    /**
     * Each header is stored as a finished "key: value\r\n" line and is sent unchanged, in
     * insertion order, on every POST and GET. A null key throws NullPointerException.
     */
    public void addHttpHeader( String key, String value ) 
	throws IllegalArgumentException
    {
	if (extraHeaders == null)
	    extraHeaders = new Vector();

	// These headers are written by the request builders themselves. The comparison ignores case.
	if (key.equalsIgnoreCase("host") ||
	    key.equalsIgnoreCase("accept") ||
	    key.equalsIgnoreCase("content-type")||
	    key.equalsIgnoreCase("content-length"))
	    throw new IllegalArgumentException("Invalid HTTP header: "+key+". This HTTP header field is reserved to tunneling request.");
	else
	    extraHeaders.addElement(key+": "+value+"\r\n");
    }

    /**
     * The proxy settings are stored before the test connection, so they stay set even when it
     * throws. The socket is opened only to check reachability.
     */
    public void setWebProxy (String proxyHost, int proxyPort)
	throws IOException, UnknownHostException
    {
	Socket s = null;
	this.proxyHost = proxyHost;
	this.proxyPort = proxyPort;
	s = new Socket(this.proxyHost, this.proxyPort);
	s.close();
	return;
    }


    /**
     * Request PKIX CMP EntrustManager methods over HTTP.
     * If the read parameter is set, then this will implement a Synchronous Request.
     * If the read parameter is not set, then this will implement an Asynchronous Request.
     * <br>
     * This method uses http POST to send the request
     * @param read - read or not the manager's response to this request
     */
    public byte[] readPKIXCMPResponse( boolean read )
	throws GeneralSecurityException 
    {
	byte[] value = null;
	// This must be set before exchange, because sendData reads it to choose the protocol
	// parameter. A null return means either an IOException or no read.
	usePkixCmp= true;		

	try {
	    value= exchange(read);
	}
	catch (IOException i) {
	    return null;
	}		
	return value;
    }

    /**
     * Request the (proprietary) PKIX v4 EntrustManager methods over HTTP.
     * If the read parameter is set, then this will implement a Synchronous Request.
     * If the read parameter is not set, then this will implement an Asynchronous Request.
     * <br>
     * This method uses http POST to send the request
     * @param read - read or not the manager's response to this request
     */
    public byte[] readPKIX4Response( boolean read )
	throws GeneralSecurityException
    {
	byte[] value = null;
		
	usePkixCmp= false;
	try {
	    value= exchange(read);
	}
	catch (IOException i) {
	    return null;
	}		
	return value;
    }

    /**
     * Sends everything written to out since the last exchange, then empties the buffer. If
     * sendData throws, the reset is skipped and the bytes stay buffered. When read is false, null
     * is returned and in is left unchanged.
     */
    private byte[] exchange(boolean read)
	throws GeneralSecurityException, IOException
    {
	byte[] managerData = null;

	out.flush();
	// The constructor creates out as a ByteArrayOutputStream, and this cast depends on that.
	ByteArrayOutputStream baos = (ByteArrayOutputStream)out;
	sendData(baos.toByteArray(), read);
	baos.reset();

	if (read) {
	    managerData = readData();
	    if (managerData != null) {
	    in = new ByteArrayInputStream(managerData);
	    if (traceEnabled)
		System.out.println("Received "+managerData.length+" bytes from Authority");
	    }
	}
	return managerData;
    }

    /**
     * Fetches the reply with a GET request=REPLY. The body must be a single Base64 line after the
     * blank line that ends the headers. A status line containing "No Content" yields null. Socket
     * and I/O errors are printed and also yield null.
     */
    private byte[] readReply() 
	throws GeneralSecurityException, IOException
    {
	Socket s = null;
	byte[] decoded = null;
	try {	

	    if (proxyHost == null)
		s = new Socket(url.getHost(), port2);
	    else
		s = new Socket(proxyHost, proxyPort);
	    OutputStream os = s.getOutputStream();
	    PrintWriter out = new PrintWriter(os, false);
	    out.print("GET ");
	    // Through a proxy the request line carries the absolute URL; when connecting directly it
	    // carries only the path.
	    if ( proxyHost != null)
		out.print(url.toString());
	    else
		out.print(url.getFile());
	    out.print("?request=REPLY"+" HTTP/1.0\r\n");
	    out.print("Host: "+url.getHost()+":"+port2+"\r\n");
	    out.print("Accept: text/plain, text/html, text/*\r\n");
	    if (extraHeaders != null)
		for (int i =0; i < extraHeaders.size(); i++)
		    out.print((String)extraHeaders.elementAt(i));

	    // Cookie entries are stored without a line ending, so CRLF is added here, unlike the
	    // entries in extraHeaders.
	    if (!cookies.isEmpty())
		for (int i =0; i < cookies.size(); i++)
		    out.print((String)cookies.elementAt(i)+"\r\n");

	    out.print("\r\n");
	    out.flush();
	    // This echo repeats the request text above and has to be kept in step with it.
	    if (traceEnabled) {
		System.out.println("SENT GET TO MANAGER PROXY SERVLET");
		System.out.println("--- BEGIN CONTENTS OF GET REQUEST ---");
		System.out.print("GET ");
		if ( proxyHost != null)
		    System.out.print(url.toString());
		else
		    System.out.print(url.getFile());
		System.out.print("?request=REPLY"+" HTTP/1.0\r\n");
		System.out.print("Host: "+url.getHost()+":"+port2+"\r\n");
		System.out.print("Accept: text/plain, text/html, text/*\r\n");
		if (extraHeaders != null)
		    for (int i =0; i < extraHeaders.size(); i++)
			System.out.print((String)extraHeaders.elementAt(i));
		if (!cookies.isEmpty())
		    for (int i =0; i < cookies.size(); i++)
			System.out.print((String)cookies.elementAt(i)+"\r\n");
		System.out.print("\r\n");
		System.out.println("--- END CONTENTS OF GET REQUEST ---");
		System.out.println("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");
	    }


	    InputStream is = s.getInputStream();
	    BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    String reply = br.readLine();
	    if (traceEnabled) System.out.println(reply);

	    String data = null;
	    if (reply != null && reply.indexOf("No Content") == -1) {
		do {
		    reply = br.readLine();
		    if (traceEnabled) System.out.println(reply);
		    // The blank line ends the headers, and only the single line after it is decoded.
		    if (reply != null && reply.length() == 0) {
			data = br.readLine();
			if (traceEnabled)System.out.println(data);
			if (data == null) break;

			try {
			    // ISO-8859-1 maps each byte to one character. Two spellings of the charset are
			    // tried before falling back to the platform default.
			    decoded = iaik.utils.Util.Base64Decode(data.getBytes("iso_8859-1")); 
			}
			catch (UnsupportedEncodingException e) {
			    try {
				decoded = iaik.utils.Util.Base64Decode(data.getBytes("iso8859-1")); 
			    } catch (UnsupportedEncodingException e2) {
				decoded = iaik.utils.Util.Base64Decode(data.getBytes()); 
			    }
			}
			break;
		    }
		} while(reply != null);
	    }
	    if (traceEnabled) System.out.println("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");
	}
	catch (SocketException s2) {
	    // A socket exception whose message ends in "closed" is taken as the servlet ending the
	    // connection and is only traced.
	    if(!s2.getMessage().toLowerCase().endsWith("closed")) {
		s2.printStackTrace(); 
	    }
	    else
		if (traceEnabled)System.out.println ("Servlet closed the socket.");
	} 
	catch (IOException e) {
	    e.printStackTrace();
	    System.err.println(e);
	}

	try {
	    if (s != null)
		s.close();
	} catch (IOException e) {
	    System.err.println(e);
	}

	return decoded; 
    }

    /**
     * Only the response headers are read, to collect cookies. Errors are printed and thrown once
     * the socket is closed, except a socket exception ending in "closed".
     */
    private void postData ( String data, String GETCGIFilter )
	throws IOException
    {
	Socket s = null;
	IOException failure = null;
	try {
	    if (proxyHost == null)
		s = new Socket(url.getHost(), port2);
	    else
		s = new Socket(proxyHost, proxyPort);

	    DataOutputStream d = new DataOutputStream(new 
						      BufferedOutputStream(s.getOutputStream(), 100000));

	    d.writeBytes("POST ");
	    if (proxyHost != null)
		d.writeBytes(url.toString());
	    else
		d.writeBytes(url.getFile());
	    d.writeBytes(GETCGIFilter+" HTTP/1.0\r\n");
	    d.writeBytes("Content-Type: text/plain\r\n");
	    // Content-Length counts characters. writeBytes writes one byte per character, so for ASCII
	    // PEM text this equals the byte count.
	    d.writeBytes("Content-Length: "+data.length()+"\r\n");
	    d.writeBytes("Host: "+url.getHost()+":"+port2+"\r\n");
	    d.writeBytes("Accept: text/plain, text/html, text/*\r\n");

	    if (extraHeaders != null)
		for (int i =0; i < extraHeaders.size(); i++)
		    d.writeBytes((String)extraHeaders.elementAt(i));

	    if (!cookies.isEmpty())
		for (int i =0; i < cookies.size(); i++)
		    d.writeBytes((String)cookies.elementAt(i)+"\r\n");

	    d.writeBytes("\r\n");
	    d.writeBytes(data);
	    d.flush();

	    if (traceEnabled) System.out.println("--- BEGIN REPLY FROM SERVLET ---");

	    InputStream is = s.getInputStream();
	    BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    String reply = null;
	    String cookie = null;
	    do {			  		
		reply = br.readLine(); 
		if (traceEnabled) System.out.println(reply);

		if (reply != null && reply.startsWith("Set-Cookie")) {
		    // There is a cookie in that line: keep it as a "Cookie" header
		    // so that later requests send it back
		    int firstindexof  = reply.indexOf(";");
		    // With no ';', everything after "Set-" is kept.
		    if ( firstindexof == -1 )
			firstindexof = reply.length();
		    // Dropping the first four characters ("Set-") turns the response header into a request
		    // header. For example, "Set-Cookie: sid=42; Path=/" is stored as "Cookie: sid=42", cut
		    // at the first ';' so the attributes are not sent back.
		    cookie = reply.substring(4, firstindexof);
		    if (traceEnabled) System.out.println( "COOKIE = "+cookie );
		    cookies.addElement(cookie);
		}

	    } while(reply != null && reply.length() != 0);
	    if (traceEnabled) System.out.println("--- END OF REPLY FROM SERVLET ---");
	}
	catch (SocketException s2) {
	    if(!s2.getMessage().toLowerCase().endsWith("closed")) {
		s2.printStackTrace(); 
		failure = s2;
	    }
	    else
		if (traceEnabled)System.out.println ("Servlet closed the socket.");
	} 
	catch (IOException e) {
	    System.err.println(e);
	    failure = e;
	}

	try {
	    if (s != null)
		s.close();
	} catch (IOException e) {
	    System.err.println(e);
	}
	if (failure != null)
	    throw failure;
    }


    /**
     * Refuses until beginNewSession has connected. An IOException is printed and null is returned.
     */
    byte[] readData()
	throws GeneralSecurityException
    {
	if (!connected) {
	    throw new GeneralSecurityException("Could not connect to " + url.toString());
	}

	byte[] replyData= null;
	try {
	    replyData= readReply();

	}
	catch (IOException ioe) {
	    ioe.printStackTrace();
	    System.err.println("HttpManagerClient.readData() exception");
	}

	return replyData;
    }


    /**
     * Order: trace dump, connection check, Base64, PEM, POST.
     */
    void sendData(byte[] tosend, boolean doRead) 
	throws IOException
    {
        byte[] data = tosend;
	if (traceEnabled)
	    System.out.println("Sending "+data.length+" bytes to Authority");

	// dump data to file for capture purposes
	if (traceEnabled) {
	    // The trace copy goes to the working directory, is overwritten on each call, and is
	    // written even when not connected.
	    FileOutputStream ff = new FileOutputStream("dataToAuthorityOverTunnel.dat");
	    ff.write(data);
	    ff.flush();
	    ff.close();
	    System.out.println("Wrote to dataToAuthorityOverTunnel.dat");
	}

	if (!connected) {
	    throw new IOException("Could not connect to " + url.toString());
	}
	
	// Base64 encode the RequestData
	byte[] base64EncodedRequest = iaik.utils.Util.Base64Encode(data);
	
	// convert the Base64 encoded request to a String subtype (8 bit per character)
	String encodedRequest = null;
	try {
	    encodedRequest = new String(base64EncodedRequest, "iso_8859-1");
	} catch (UnsupportedEncodingException e1) {
	    try {
		encodedRequest = new String(base64EncodedRequest, "iso8859-1");
	    }
	    catch (UnsupportedEncodingException e2) {
		encodedRequest = new String(base64EncodedRequest);
	    }
	}

	// pem encode the Base64 encoded encodedrequest (String subtype)
	PEMString encodedData = new PEMString(new String(encodedRequest));
	String pemString = encodedData.getPemString();

	try {
	    if (traceEnabled) {
		System.out.println("SENDING " + data.length + " binary bytes to servlet");
		System.out.println("Base64 encoded "+pemString.length() + " bytes");
	    }
	    // Example: "?request=BEGIN&response=READ&protocol=PKIXCMP".
	    StringBuffer GETCGIFilter= new StringBuffer("?");
	    if (beginPending)
		GETCGIFilter.append("request=" + REQUEST_BEGIN);
	    else
		GETCGIFilter.append("request=" + REQUEST_CONTINUE);
	    if (doRead)
		GETCGIFilter.append("&response=" + RESPONSE_READ);
	    else
		GETCGIFilter.append("&response=" + RESPONSE_NOREAD);
		
	    if (usePkixCmp)
		GETCGIFilter.append("&protocol=" + PROTOCOL_PKIXCMP);
	    else
		GETCGIFilter.append("&protocol=" + PROTOCOL_PKIX4);
	    // Send the data synchronously
	    postData(pemString, new String(GETCGIFilter));
	    // Cleared only if postData returns without throwing, so BEGIN is sent just once per
	    // session.
	    beginPending = false;
	}
	catch (IOException ioe)
	    {
		ioe.printStackTrace();
		System.err.println("HttpManagerClient could not POST data to servlet");
		throw ioe;
	    }
    }

    /**
     * Sends GET request=ENDSESSION with the session cookies. The response is not read, and errors
     * are printed.
     */
    public void endSession()
    {
	Socket s = null;
	try {
	    
	    if (proxyHost == null)
		s = new Socket(url.getHost(), port2);
	    else
		s = new Socket(proxyHost, proxyPort);
	    OutputStream os = s.getOutputStream();
	    PrintWriter out = new PrintWriter(os, false);
	    out.print("GET ");
	    if ( proxyHost != null)
		out.print(url.toString());
	    else
		out.print(url.getFile());
	    out.print("?request=ENDSESSION"+" HTTP/1.0\r\n");
	    out.print("Host: "+url.getHost()+":"+port2+"\r\n");
	    out.print("Accept: text/plain, text/html, text/*\r\n");
	    if (extraHeaders != null)
		for (int i =0; i < extraHeaders.size(); i++)
		    out.print((String)extraHeaders.elementAt(i));

	    if ( ! cookies.isEmpty() )
		for (int i =0; i < cookies.size(); i++){
		    out.print((String)cookies.elementAt(i)+"\r\n");
		    if (traceEnabled) System.out.print((String)cookies.elementAt(i)+"\r\n");
		}
	    out.print("\r\n");
	    out.flush();
	    if (traceEnabled) System.out.println("SENT ENDSESSION TO MANAGER PROXY SERVLET");
	}
	catch (IOException e) {
	    e.printStackTrace();
	    System.err.println(e);
	}

	try {
	    if (s != null)
		s.close();
	} catch (IOException e) {
	    System.err.println(e);
	}
    }

    /**
     * connected only records whether a test connection succeeded. On failure beginPending stays
     * unchanged, and later sends and reads fail with "Could not connect".
     */
    public void beginNewSession() 
    {
	connected = false;
	try {
	    Socket socket = null;
	    if (proxyHost == null)
		socket = new Socket(url.getHost(), port2);
	    else
		socket = new Socket(proxyHost, proxyPort);
	    socket.close();
	    connected = true;
	} catch (IOException e) {
	    return;
	}
	beginPending = true;
	return;
    }



    /*
     * Constructor for the HttpManagerClient.
     * @param addr URL of the Manager HTTP service ({host}:{port}{path}).
     * @param port2 port used when the URL does not specify one.
     * @param recipientAddress - the X500 name, which represents the recipientAddress of the requests.
     * <p>
     * The trace flag for this class is set to create tracing output to standard out.
     * This flag can be turned on or off using the JVM property
     * <code>com.solrator.toolkit.util.HttpManagerClient.trace=&lt;int value is greater than 0 to be set&gt;</code>
     * <code>java -Dcom.entrust.toolkit.util.HttpManagerClient.trace=1</code>
     * The default is off.
     */
    public HttpManagerClient( String addr, int port2, String recipientAddress )
	throws IOException,
	UnknownHostException,
	MalformedURLException
    {
	cookies= new Vector();
	beginPending = false;
	usePkixCmp= false;

	url = new URL(addr);

	if (url.getPort() != -1)
	    this.port2 = url.getPort();
	else
	    this.port2 = port2;

	this.recipientAddress = recipientAddress;
	DNSLookup();

	out = new ByteArrayOutputStream(32768);
	// traceEnabled is static, so the most recent construction decides tracing for every instance.
	// It is off unless the property is an integer above 0.
	traceEnabled = Integer.getInteger("com.solrator.toolkit.util.HttpManagerClient.trace", 0).intValue() > 0;
		
    }	

}
