package com.wm.driver.comm.b2b.socket;

import com.wm.driver.comm.b2b.WmConnectionParms;
import com.wm.util.comm.LinkParameters;

import java.util.Properties;

/**
 * Connection parameters for the socket transport. The LinkParameters object is built once, on
 * first request.
 */
public class SocketConnectionParms extends WmConnectionParms {
  public static final boolean log = true;
  String	secondaryURL;
  int		defPort = 5555;

  //  ////////////////////////////////////////////////////////////////////////////
  //  C O N S T R U C T O R
  //  ////////////////////////////////////////////////////////////////////////////

  /**
   * Constructs a SocketConnectionParms obj
   * @param urlIn String obj representing the url
   */
  public SocketConnectionParms(String urlIn) {
    this(urlIn, null);
  }
  
  /**
   * Constructs a SocketConnectionParms obj
   * @param urlIn String obj representing the url
   * @param linkProperties java.util.Properties representing the link properties
   */
  public SocketConnectionParms(String urlIn, Properties linkProperties)
  {
      super(urlIn, linkProperties);
      transportType = 3;
  }

  //  ////////////////////////////////////////////////////////////////////////////
  //  M E T H O D S
  //  ////////////////////////////////////////////////////////////////////////////

  /**
   * Retrieve the host part of the input string
   * @param hostport String obj representing the host and port
   * @return String representing the host
   */
  protected String getHost(String hostport)
  {
    if (hostport == null || hostport.length() == 0) {
      return null;
    }
    int pos = hostport.indexOf(':');
    if (pos < 0) {
      // no delimiter, return input
      return hostport;
    }

    // For example, "proxy.host:8080" gives "proxy.host". Everything before the first ':' is taken
    // as the host.
    return hostport.substring(0, pos);
  }

  /**
   * Gets the Connection objects LinkParameters
   * @see com.wm.util.comm.LinkParameters
   */
  public LinkParameters getLinkParameters()
  {
    // Built and cached on the first call. Later setEndPoint or setSecondaryEndPoint calls do not
    // change the cached object.
    if (linkParms == null) {
      if (mainArgs == null) { mainArgs = new Properties(); }  
      // These keys are written into mainArgs itself, overwriting any existing values.
      mainArgs.put("QosType", String.valueOf(qosType));
      if (secondaryURL != null) {
        mainArgs.put("SecondaryServer", secondaryURL);
      }
      mainArgs.put("secure", isSecure ? "true" : "false");
      linkParms = new LinkParameters(url, secCtx, mainArgs);
    }
    return linkParms;
  }

  /** 
   * Retrieve the port part of the input string
   * @param hostport String obj representing the url
   * @param defPort String obj representing the default port
   * @return String representing the port part of the input string
   */
  protected String getPort(String hostport, String defPort)
  {
    // Null input gives "" rather than the default. Empty input has no ':' and gives the default.
    if (hostport == null)
      return "";
    int pos = hostport.indexOf(':');
    // For example, "host:8080" gives "8080", while "host:" and "host" give defPort.
    if (pos < 0 || pos == hostport.length() - 1)
      // no delimiter (or delimiter at the end), return default
      return defPort;
    try {
      return hostport.substring(pos + 1);
    }
    catch (NumberFormatException e) {
      return defPort;
    }
  }

  /**
   * Gets the URL of the end point for the remote server
   * @return The URL as a String object
   */
  public String getURL()
  {
    return this.url;
  }

  /**
   * Sets the URL of the end point for the remote server
   * @param  url The URL as a String object
   */
  public void setEndPoint(String url)
  {
    this.url = url;
  }

  /**
   * Sets the proxy for the server
   * @param proxy The Proxy URL as a String object
   * @param user  The proxy authentication user ID
   * @param pass  The proxy authentication password
   */
  public void setProxy(String proxy, String user, String pass)
  {
    // These are JVM-wide system properties, so they affect every connection in the process. A null
    // or empty proxy clears all four keys, including user and password.
    if (proxy == null || proxy.length() == 0) {
      System.getProperties().remove("watt.net.proxyHost");
      System.getProperties().remove("watt.net.proxyPort");
      System.getProperties().remove("watt.net.proxyUser");
      System.getProperties().remove("watt.net.proxyPass");
    } else {
      System.getProperties().put("watt.net.proxyHost", 
				 getHost(proxy));
      System.getProperties().put("watt.net.proxyPort", 
				 getPort(proxy, "80"));
      // A null user or password leaves any earlier value in place.
      if (user != null) {
	System.getProperties().put("watt.net.proxyUser", user);
      }
      if (pass != null) {
	System.getProperties().put("watt.net.proxyPass", pass);
      }
    }
  }

  public void setSecondaryEndPoint(String url)
  {
    this.secondaryURL = url;
  }

  /**
   * Sets the secure proxy for the server.
   * @param proxy The Secure Proxy URL as a String object
   * @param user  The secure proxy authentication user ID
   * @param pass  The secure proxy authentication password
   */
  public void setSecureProxy(String proxy, String user, String pass)
  {
    if (proxy == null || proxy.length() == 0) {
      System.getProperties().remove("watt.net.secureProxyHost");
      System.getProperties().remove("watt.net.secureProxyPort");
      System.getProperties().remove("watt.net.secureProxyUser");
      System.getProperties().remove("watt.net.secureProxyPass");
    } else {
      System.getProperties().put("watt.net.secureProxyHost", 
				 getHost(proxy));
      // The secure proxy port also defaults to "80" when none is given.
      System.getProperties().put("watt.net.secureProxyPort", 
				 getPort(proxy, "80"));
      if (user != null) {
	System.getProperties().put("watt.net.secureProxyUser", user);
      }
      if (pass != null) {
	System.getProperties().put("watt.net.secureProxyPass", pass);
      }
    }
  }
}
