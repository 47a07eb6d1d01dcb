/*
 * Serves the lookups that HttpDirectoryClient sends: it reads a Base64-encoded DN and an attribute
 * name from the query, asks a directory connection for that attribute and prints each value
 * Base64-encoded and passed through PEMString. init reads the debug flag and the directoryIP and
 * directoryPort parameters and builds the JNDIDirectory that doGet uses afterwards. doGet is
 * synchronized, so requests use the single directory object one at a time.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.utils.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP servlet that is used to proxy Directory access.  The lookup request
 * is passed as:
 *      URL + "?data=<Base64_encoded_dn>&attribute=<attribute_name>"
 *
 * The servlet then performs a directory lookup of the specified
 * dn and attribute name against the directory given by the init
 * parameters "directoryIP" and "directoryPort", and returns the
 * attribute values PEM encoded.
 */
public class HttpDirectoryServlet 
extends HttpServlet {
  /**
   * Assigned only through connectDirectory from init, so doGet depends on init having succeeded.
   */
  private LdapDirectory directory;
  private boolean debug = false;
  
  
  private void connectDirectory(String host, String portStr) 
  {
    System.out.println("...connecting to Directory at " + host + ":" + portStr);
	  // A non-numeric port throws NumberFormatException, which escapes init.
	  int port = (new Integer(portStr)).intValue();
    directory = new JNDIDirectory (host, port);
  }
  
  public synchronized void doGet (HttpServletRequest  request,  HttpServletResponse response)
  throws IOException,  ServletException
  {
    try {
      // Extract info from parameters
      String  attributeName = request.getParameter("attribute");
      byte[] dnbytes;

      String tmp;
		// A missing data parameter throws NullPointerException here, which the outer catch turns
		// into a ServletException.
		try {
			dnbytes = Util.Base64Decode(
        request.getParameter("data").getBytes ("iso_8859-1"));
		}
		catch (UnsupportedEncodingException  ex) {
		  try {
			  dnbytes = Util.Base64Decode(
              request.getParameter("data").getBytes ("iso8859-1"));
			  }
		  catch (UnsupportedEncodingException  ex2) {
			  dnbytes = Util.Base64Decode(
        request.getParameter("data").getBytes());
		  }
		}
		
		// The decoded bytes are read as Latin-1 to rebuild the DN string.
		tmp = new String (dnbytes,"iso_8859-1");
        
        if (debug) System.out.println("Received request for " + attributeName + " at " + tmp);

        byte[][] attr = directory.getAttr(tmp, attributeName);
        if (debug && attr != null) System.out.println("Found attribute in Directory");
               
        // The client's Accept header lists text/html, so this type matches what it asks for.
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        
        // A null result writes an empty body, which the client reads as zero values.
        if (attr != null)
          for (int i=0; i < attr.length; i++) 
          {
            String pem = "";
		  	 	try {
		  		pem = new String (Util.Base64Encode (attr[i]), "iso_8859-1");
		  		}
		  	catch (UnsupportedEncodingException  ex) {
			    try {
			    	pem = new String (Util.Base64Encode (attr[i]), "iso8859-1");
			    	}
			    catch (UnsupportedEncodingException  ex2) {
			    	pem = new String (Util.Base64Encode (attr[i]));
			    }
		    	}	
		    	
		    	pem = new PEMString(pem).getPemString();
		    	out.println(pem);
          }
              
        out.flush();
        out.close();
    }
    catch (Exception e) {
      // Only the message is kept; the original exception is not attached as a cause.
      throw new ServletException(e.getMessage());
    }
  }
    
  public String getServletInfo()
  {
    
   return "Entrust Toolkit/Java Edition Proxy Directory Servlet";
  }
  
  public void  init(ServletConfig config)
  throws ServletException
  {
    // Must run first, since getInitParameter reads the stored ServletConfig.
    super.init(config);
    
    System.out.println("Initializating HttpDirectoryServlet...");
    String debugStr = this.getInitParameter("debug");
    if (debugStr != null && debugStr.equals("true"))
      debug = true;
    
    // Connect to Entrust Directory 
    String hostIP = this.getInitParameter("directoryIP");
    String hostPort  = this.getInitParameter("directoryPort");
    // Both parameters are required; without them the servlet is marked unavailable.
    if (hostIP != null && hostPort != null) 
      connectDirectory(hostIP,  hostPort);
    else
      throw new UnavailableException(this, "*** COULD NOT CONNECT TO DIRECTORY ***");
  }

}
