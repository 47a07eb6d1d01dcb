/*
 * Fetches directory attribute values, and from them certificate revocation lists, over plain HTTP,
 * either straight from the server in the URL or through a web proxy. The constructor fixes the URL
 * and port and connects once to check that the server answers; setWebProxy and addHttpHeader then
 * set fields that every later request reads. getCRLs picks the attribute name and calls getAttr,
 * which opens a fresh socket per call and hands it to requestAttributes. That method sends a GET
 * carrying the Base64-encoded DN, skips the response header and Base64-decodes each body line into
 * one value; its null result becomes a NamingException in getAttr.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.x509.LdapDirectory;

import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.BufferedReader;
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
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.CRLException;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * Class used to get certificates or CRLs from a HTTP Directory server.
 */
public class HttpDirectoryClient 
implements LdapDirectory {
  /**
   * Header lines already ending in CRLF, written in insertion order after the fixed Host and
   * Accept lines of every request.
   */
  protected Vector      m_httpHeaders;
  /**
   * When non-null, getAttr connects here instead of the directory host and the request line
   * carries the absolute URL.
   */
  protected String          m_proxyIP;
  protected int              m_proxyPort;
  protected int              m_port;
  protected URL              m_url;
  /**
   * Static, so the latest constructor call sets it for all instances; when true, request and
   * response lines are echoed to standard output.
   */
  protected static boolean  DEBUG;
  
  
  
  /**
   * Add a HTTP header field.
   */
  public void addHttpHeader (String header, String value) 
  throws IllegalArgumentException {
    if (m_httpHeaders == null)
      m_httpHeaders = new Vector();
    
    // requestAttributes always writes Host and Accept itself, so a second copy is refused; the
    // case-insensitive check also rejects "HOST".
    if (header.equalsIgnoreCase("host") || header.equalsIgnoreCase("accept"))
      throw new IllegalArgumentException ("Invalid HTTP header: " + 
        header + ". This HTTP header field is reserved to tunneling request.");
    
    m_httpHeaders.addElement(header + ": " + value + "\r\n");
  }
  
  
  
  /**
   * The fields are assigned before the reachability check, so an unreachable proxy leaves them set
   * while the exception propagates to the caller.
   */
  public void setWebProxy(String ip, int port) 
  throws IOException, UnknownHostException {    
    m_proxyIP = ip;
    m_proxyPort = port;
        
    // Check whether Proxy is up
			Socket proxy = new Socket(m_proxyIP, m_proxyPort);
			proxy.close();
  }
  
  public X509CRL[] getCRLs(String dn, boolean isCAObject) 
  throws CRLException, NamingException {
    byte[][] crlsEnc = null;
    X509CRL[] crls; 
    
    if (dn == null)
      return null;
    
    // CA entries are asked for authority revocation lists, all others for certificate revocation
    // lists; each returned value becomes one X509CRL, and one that fails to parse ends the whole
    // call.
    String attr = 
    isCAObject ? "authorityRevocationList" : "certificateRevocationList";
    
    crlsEnc = getAttr(dn, attr);
    if (crlsEnc == null)
      return null;
    
    crls = new X509CRL[crlsEnc.length];
    for (int i=0; i < crlsEnc.length; i++) 
      crls[i] = new X509CRL(crlsEnc[i]);
    
    return crls;
  }
  
  
  /**
   * Expects a connected socket and closes it on every path; returns null on failure and an empty
   * array when the body has no lines.
   */
  byte[][] requestAttributes (Socket directory, String dn, String attr) {
    Vector value = new Vector();
    OutputStream out;
    PrintWriter writer;
    InputStream in;
    BufferedReader reader;
    
    if (directory == null)
      return null;

    String data = "";
    byte[] dnBytes;
    
    try {
		    // Tries two spellings of the Latin-1 charset name before the platform default;
		    // dn.getBytes() itself uses the platform default.
		    dnBytes = Util.Base64Encode (new String (dn.getBytes(), "iso_8859-1").getBytes("iso_8859-1"));
		  }
		  catch (UnsupportedEncodingException  ex) {
        try {
			      dnBytes = Util.Base64Encode (new String (dn.getBytes(), "iso8859-1").getBytes("iso8859-1"));
			      }
		      catch (UnsupportedEncodingException  ex2) {
			      dnBytes = Util.Base64Encode (new String(dn.getBytes()).getBytes());
        }
		  }
		  
    data = new PEMString (new String(dnBytes)).getPemString();
    // URL-encoding keeps Base64 characters such as '+', '/' and '=' intact in the query string.
    data = URLEncoder.encode (data);
    
    try {
			out = directory.getOutputStream();
      // Without autoflush the whole request leaves in the single flush below.
      writer = new PrintWriter (out, false); // Do not autoflush for proper request
      
      // Sending HTTP request
      writer.print ("GET ");
      if (DEBUG) System.out.print ("GET ");
      
      // A proxy needs the absolute URI in the request line, while the server itself gets only the
      // path.
      if (m_proxyIP != null) {  // if a proxy is specified, send the absolute URL
        writer.print (m_url.toString());
        if (DEBUG) System.out.print (m_url.toString());
      }
      else {
        writer.print (m_url.getFile());
        if (DEBUG) System.out.print (m_url.getFile());
      }
      
      writer.print ("?attribute=" + attr + "&data=" + data + " HTTP/1.0\r\n");
      writer.print ("Host: " + m_url.getHost() + ":" + m_port + "\r\n");
      writer.print ("Accept: text/plain, text/html, text/*\r\n");
      
      if (DEBUG) {
        System.out.print ("?attribute=" + attr + "&data=" + data + " HTTP/1.0\r\n");
        System.out.print ("Host: " + m_url.getHost() + ":" + m_port + "\r\n");
        System.out.print ("Accept: text/plain, text/html, text/*\r\n");
      }
      
      // Add optional HTTP header fields
      if (m_httpHeaders != null)         
        for (int i=0; i < m_httpHeaders.size(); i++) {
          writer.print ((String)m_httpHeaders.elementAt(i));
          if (DEBUG) System.out.print ((String)m_httpHeaders.elementAt(i));
        }
      
      // The blank line ends the header block; without it the server would keep waiting for more
      // headers.
      writer.print ("\r\n");
      if (DEBUG) System.out.print ("\r\n");

      // Must precede reading, or both sides would wait on each other.
      writer.flush();
      
      in = directory.getInputStream();
      reader = new BufferedReader (new InputStreamReader (in));
      String line;
      
      // Skip response header
      line = reader.readLine();
      // The header ends at the first empty line; if the stream ends first, no values are
      // collected.
      while (line != null) {
        if (DEBUG) System.out.println (line);
        if (line.length() == 0) 
          break;
        
        line = reader.readLine();
        }
      
      // Get attributes
      line = reader.readLine();
      // Each remaining line is decoded as one value, so a three-line body yields three entries.
      while (line != null) {
        if (DEBUG) System.out.println (line);
      try {
			  value.addElement (Util.Base64Decode (line.getBytes("iso_8859-1")));
			  }
			catch (UnsupportedEncodingException  ex) {
        try {
          value.addElement (Util.Base64Decode (line.getBytes("iso8859-1")));
				  }
				catch (UnsupportedEncodingException  ex2) {
          value.addElement (Util.Base64Decode (line.getBytes()));
			      }
			  }
			
			line = reader.readLine();
      }
			
			// Close the socket
			directory.close();
    }
    catch (SocketException exp) {
      // A message ending in "closed" is taken as the server closing the connection, and the values
      // read so far are returned; any other socket error gives null.
      if (!exp.getMessage().toLowerCase().endsWith("closed")) {
        exp.printStackTrace();
        return null;
      }
      else
        if (DEBUG)
          System.out.println ("Servlet closed the socket.");
      }
    catch (IOException ex) {      
      // Other I/O failures are printed and give null, which getAttr turns into a NamingException.
      System.err.println (ex); 
      return null;
    }
    finally {
      try {
        directory.close();
      }
      catch (IOException closeEx) {
      }
    }
    
    byte[][] resp = new byte[value.size()][];
    for (int i=0; i < value.size(); i++)
      resp[i] = (byte[]) value.elementAt(i);
    
    return  resp;
  }
    
  /**
   * Never returns null: a connect failure is wrapped with its root cause, and a failed read also
   * throws.
   */
  public byte[][] getAttr (String dn, String attr) 
  throws NamingException {
    Socket directory = null;
    
    try {
      if (m_proxyIP == null)
        directory = new Socket (m_url.getHost(), m_port);
      else
        directory = new Socket (m_proxyIP, m_proxyPort);
    }
    catch (IOException ex) {
      NamingException ne = new NamingException ("Cannot connect to directory: " + ex.getMessage());
      ne.setRootCause(ex);
      throw ne;
    }
    
    byte[][] resp = requestAttributes(directory, dn, attr);
    if (resp == null)
      throw new NamingException ("Cannot read attribute " + attr + " from directory");
    return resp; 
  }
  
  /**
   * Probes only the directory host, not the proxy; any exception, including an unknown host,
   * yields false.
   */
  public boolean isAvailable() {
    try {
      Socket ds = new Socket (m_url.getHost(), m_port);
      ds.close();
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }
  
  /**
   * Construct a new HttpDirectoryClient object corresponding to the HTTP url specified.
   *
   * @exception IOException If you could not open a TCP socket to url:port.
   *            UnknownHostException If the server of this url cannot be found.
   *            MalformedURLException If the url is not valid.
   */
  public HttpDirectoryClient (String url, int port) 
  throws IOException, UnknownHostException, MalformedURLException {
    m_url = new URL (url);
    
    if (m_url.getPort() != -1)
      m_port = m_url.getPort();
    else      
      m_port = port;        
    
    // Check whether Directory is up
    Socket directory = new Socket (m_url.getHost (), m_port);
    directory.close();

    // True only when the trace system property parses to an integer above zero; absent or
    // non-numeric counts as 0.
    DEBUG = Integer.getInteger(
      "com.solrator.toolkit.util.HttpDirectoryClient.trace", 0).intValue() > 0;
  }
}
