package com.wm.net;

import com.wm.net.resources.NetExceptionBundle;
import com.wm.util.Base64;
import com.wm.util.JournalLogger;
import com.wm.util.StringMatcher;
import com.wm.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The superclass for HTTP connections to different protocols, logically,
 * an abstract implementation of HttpURLConnection.
 *
 * @see     java.net.HttpURLConnection
 * @see     com.wm.net.NetURLConnection
 */
public abstract class HttpURLConnection extends java.net.HttpURLConnection
{

// Message IDs used in this class
public static final int NETSVC0011              = 11;
public static final int NETSVC0019              = 19;

// Default HTTP port (80)
public static final int DEF_HTTP_PORT           = 80;

// Default HTTPS port (443)
public static final int DEF_HTTPS_PORT          = 443;

// Maximum number of redirects allowed
protected static int maxRedirects               = 5;

// Timeout in milliseconds
protected static int gTimeout                   = 0;

// HttpCookie Objects
protected Vector cookies                        = null;

// Boolean flag for opening output streams
protected boolean outputOpen                    = false;

// Base Url for the connection
protected String baseUrl                        = null;

// HttpHeader object
protected HttpHeader requestHeader;
protected HttpHeader responseHeader;

// Default port when not specified in URL (i.e. DEF_HTTP_PORT or DEF_HTTPS_PORT)
protected int defaultPort;

// HttpPostBufferStream
protected HttpPostBufferStream postOutput;

// InputStream, OutputStream
protected InputStream inputStream;
protected OutputStream outputStream;

// Proxy-related info
protected String proxyHost;
protected String proxyPort;
protected String proxyUser;
protected String proxyPass;

// Secure proxy-related info
protected String gSecureProxyHost;
protected String gSecureProxyPort;
protected String gSecureProxyUser;
protected String gSecureProxyPass;

// Are we using a proxy for this connection?
protected boolean usingProxy = false;

// Is there proxy info?
protected boolean proxyInfoGiven = false;

// Listener to authentication notifications
private static HttpAuthListener authTarget = null;

// Handler for authenticating proxies and origin servers
protected AuthenticationHandler authHandler = null;

//disable / enable proxy use on a per host basis;
private static String lastSkipList = null;
private static Hashtable noProxyHosts = new Hashtable ();
private static Hashtable noProxyWildcardHosts = new Hashtable ();


// localhost is never reached through a proxy
static {
  // Seeded so localhost bypasses the proxy before the skip list is read; setupProxyRules clears
  // this table on its first run and refills it from the property, whose default is again
  // "localhost".
  noProxyHosts.put("localhost", "localhost");
}


/**
 * Create an HttpURLConnection.
 */
protected HttpURLConnection(URL u) {
  super(u);
  connected = false;

  u.getProtocol();
  proxyHost = System.getProperty("watt.net.proxyHost");
  if (proxyHost != null) {
    proxyHost = proxyHost.trim();
  }

  // Port, user and password are read only when a non-blank proxy host is set; otherwise they stay
  // null.
  if (proxyHost != null && proxyHost.length() > 0) {
    proxyPort = System.getProperty("watt.net.proxyPort");
    proxyUser = System.getProperty("watt.net.proxyUser");
    proxyPass = System.getProperty("watt.net.proxyPass");
    if (proxyPort != null) proxyPort = proxyPort.trim();
    if (proxyUser != null) proxyUser = proxyUser.trim();
    if (proxyPass != null) proxyPass = proxyPass.trim();
  }

  gSecureProxyHost = System.getProperty("watt.net.secureProxyHost");
  if (gSecureProxyHost != null)
    gSecureProxyHost = gSecureProxyHost.trim();

  // Same rule for the secure proxy: its port, user and password stay null unless a non-blank host
  // is set.
  if (gSecureProxyHost != null && gSecureProxyHost.length() > 0) {
    gSecureProxyPort = System.getProperty("watt.net.secureProxyPort");
    gSecureProxyUser = System.getProperty("watt.net.secureProxyUser");
    gSecureProxyPass = System.getProperty("watt.net.secureProxyPass");
    if (gSecureProxyPort != null)
      gSecureProxyPort = gSecureProxyPort.trim();
    if (gSecureProxyUser != null)
      gSecureProxyUser = gSecureProxyUser.trim();
    if (gSecureProxyPass != null)
      gSecureProxyPass = gSecureProxyPass.trim();
  }

  // Set max redirects
  try {
    // maxRedirects is static, so every new connection overwrites the shared value; an unparsable
    // value is logged and the previous value kept.
    String r = System.getProperty("watt.net.maxRedirects");
    if (r != null)
      maxRedirects = Integer.valueOf(r).intValue();
  }
  catch (NumberFormatException nfe) {
    JournalLogger.logWarning(NETSVC0011, 64, nfe);
  }

  // Set timeout value
  try {
    // The property is in seconds: "30" gives gTimeout 30000 ms. It is shared by all connections,
    // and an unparsable value keeps the previous one.
    String t = System.getProperty("watt.net.timeout");
    if (t != null)
      gTimeout = 1000 * Integer.valueOf(t).intValue();
  }
  catch (NumberFormatException nfe) {
    JournalLogger.logWarning(NETSVC0011, 64, nfe);
  }

  // setup standard headers
  requestHeader = new HttpHeader(1, u);

  String value = System.getProperty("watt.net.userAgent");
  if (value != null) {
    requestHeader.addField("User-Agent", value);
  }
  else {
    requestHeader.addField("User-Agent", "webMethods");
  }

  requestHeader.addField("Accept", "image/gif, */*");

  String theHost = u.getHost();
  int portNum = u.getPort();
  // getPort() returns -1 when the URL names no port, so the Host field carries ":port" only for an
  // explicit one, e.g. "myhost:8080".
  if (portNum > 0) {
    theHost = new StringBuffer(String.valueOf(theHost)).append(":").append(portNum).toString();
  }
  requestHeader.addField("Host", theHost);
}

/**
 * Match cookies from a cookie vector against a URL.
 * @param cookies Vector - Vector of Cookie objects
 * @param url URL
 * @return String - consisting of semicolon-separated cookie strings
 *                  suitable for http Cookie attribute, or null if none match
 */
static String buildCookieMatch (Vector cookies, URL url)
{
  StringBuffer sb = new StringBuffer ();
  int numMatch = 0;
  // cookies must not be null and must hold only HttpCookie objects.
  for (int j = 0; j < cookies.size (); ++j) {
    HttpCookie next = (HttpCookie) cookies.elementAt (j);
    // $Version="1" is written only while the buffer is still empty, that is, when a versioned
    // cookie comes before any match, and whether or not that cookie matches. Output then looks
    // like: $Version="1"; a=b
    if (next.version != null && sb.length() == 0) {
      sb.append ("$Version=\"1\"");
    }
    if (next.match (url) == true) {
      if (sb.length () != 0) {
        sb.append ("; ");
      }
      sb.append (next.cookieString ());
      ++numMatch;
    }
  }
  // Counting matches rather than testing the buffer keeps a lone $Version prefix from being
  // returned.
  if (numMatch > 0) {
    return sb.toString ();
  }
  return null;
}

/**
 * Open the connection
 */
public abstract void connect() throws IOException;

/**
 * Close the streams and mark the connection as disconnected.
 */
public synchronized void disconnect() {
  // Close failures are ignored; connected is cleared only when it was set, so a second call does
  // nothing.
  if (connected) {
    try { inputStream.close(); } catch (IOException e) {}
    if (outputStream != null)
      try { outputStream.close(); } catch (IOException e) {}
    connected = false;
  }
}

void genQuery (int type)
{
  requestHeader.setRequestType (type);
  requestHeader.setUsingProxy (usingProxy);
  // A Cookie field is set only when at least one stored cookie matches this connection's URL.
  if ((cookies != null)) {
    String cookieOut = buildCookieMatch (cookies, getURL());
    if (cookieOut != null) {
      JournalLogger.logDebugPlus(3, NETSVC0019, 64, cookieOut);
      setRequestProperty ("Cookie", cookieOut);
    }
  }
}

/**
 * Get AuthListener for all HTTP connections.
 * @return HttpAuthListener - listener for authentication failures
 */
public static final HttpAuthListener getAuthListener ()
{
  return authTarget;
}

/**
 * Returns the base URL for this connection.
 */
public String getBaseURL()
{   
  return baseUrl;
}

/**
 * Get Content Encoding (if valid)
 */
public String getContentEncoding () {
  // Like the other response getters, this returns null until responseHeader has been set.
  if (responseHeader != null)
    return responseHeader.getFieldValue("Content-Encoding");
  else
    return null;
}

/**
 * Get Content Type (if valid)
 */
public String getContentType () {
  if (responseHeader != null)
    return responseHeader.getFieldValue("Content-Type");
  else
    return null;
}

/**
 * Wrap HttpHeader.
 * @return Vector cookies - Vector of HttpCookie objects -
 *         <em>in no particular order</em>
 */
public Vector getCookies ()
{
  if (responseHeader != null) {
    return responseHeader.getCookies ();
  }
  return null;
}
/**
 * Get a HTTP message header field 
 * @param idx int - index of desired field (from 0..n); note that field 0 is HTTP status line
 * @return String - value of field, or null if field does not exist
 */
public String getHeaderField (int idx) {
  if (responseHeader != null)
    return responseHeader.getFieldValue (idx);
  else
    return null;
}
/**
 * Get a HTTP message header field 
 * @param attr String - field to search for
 * @return String - value of field, or null if field does not exist
 */
public String getHeaderField (String attr) {
  if (responseHeader != null)
    return responseHeader.getFieldValue (attr);
  else
    return null;
}
/**
 * Get a HTTP message header field 
 * @param idx int - index of desired field (from 0..n); note that field 0 is HTTP status line
 * @return attribute name part from header field, or null if index out of range
 */
public String getHeaderFieldKey (int idx) {
  if (responseHeader != null)
    return responseHeader.getFieldAttribute (idx);
  else
    return null;
}

/**
 * Create an URLConnection for a given URL.
 */
public static final HttpURLConnection  getHttpURLConnection(URL u) {
  // Always a NetURLConnection, whatever the URL's protocol.
  return new NetURLConnection(u);
}

/**
 * The basic input stream
 */
abstract public InputStream getInputStream() throws IOException;

/**
 * Get a write-only output stream. 
 */
public synchronized OutputStream getOutputStream() throws IOException {
  return getOutputStream ((InputStream) null);
}
public synchronized OutputStream getOutputStream (InputStream in) throws IOException {
  // Output must be requested before the connection is opened; afterwards this throws.
  if (connected) {
    throw new NetException(NetExceptionBundle.class,
                             NetExceptionBundle.CANNOT_WRITE, "");
  }
  // Request methods other than the two listed strings are sent with type 2.
  if (getRequestMethod().equals(HttpHeader.reqStrType[2])) {
    genQuery(2);
  } else if (getRequestMethod().equals(HttpHeader.reqStrType[1])) {
    genQuery(1);
  } else {
    // unrecognized request type: send as POST
    genQuery(2);
  }
  // genQuery runs first so the request type and Cookie field are already in requestHeader when the
  // connection opens and when the header is handed to the post stream.
  connect();
  outputOpen = true;
  postOutput = new HttpPostBufferStream(requestHeader, in);
  return postOutput;
}

/**
 * Wrap HttpHeader - get HTTP/1.x response code.
 * @return int response code
 */
public int getResponseCode () {
  // -1 means no response header has been read yet.
  if (responseHeader != null)
    return responseHeader.getResponseCode ();
  else
    return -1;
}

/**
 * Get ResponseHeader object
 */
public HttpHeader getResponseHeader ()
{
  return responseHeader;
}

/**
 * Wrap HttpHeader - get HTTP/1.x response message
 * @return String response message
 */
public String getResponseMessage () {
  if (responseHeader != null)
    return responseHeader.getResponseMessage ();
  else
    return null;
}

/**
 * Check if proxy may be used for specified host.
 */
public static final boolean isProxyAllowed (String aHost)
{
  // A null or empty host matches no skip entry, so the proxy is allowed.
  if (aHost == null || aHost.length () == 0) {
    return true;
  }
  // Lowercased because setUseProxy stores entries lowercased, which makes the lookup
  // case-insensitive.
  String host = aHost.toLowerCase ();
  // Rebuilds the tables first if the skip list property changed.
  setupProxyRules ();

  // match against host pattern list
  for (Enumeration e = noProxyWildcardHosts.elements (); e.hasMoreElements (); ) {
    StringMatcher pattern = new StringMatcher ((String) e.nextElement ());
    if (pattern.match (host)) {
      return false;
    }
  }

  // no match, so look up exact host name
  return noProxyHosts.get (host) == null;
}

/**
 * Set a new HTTP authentication listener for all HTTP connections.
 * @param newTarget HttpAuthListener - new listener for authentication failures
 */
public static final void setAuthListener (HttpAuthListener newTarget)
{
  authTarget = newTarget;
}

/**
 * Wrap HttpHeader - set HTTP Cookies attribute
 * @param cookies Vector of HttpCookie objects
 */
public void setCookies (Vector cookies) {
  this.cookies = cookies;
}

public void setDoOutput(boolean b)
{
  super.setDoOutput(b);
}

/**
 * Add an Authorization field to the request header. The field will
 * contain a Base64-encoded combination of username and password.
 * If the username is null, no field will be added.
 *
 * @param user String - username to be sent to server
 * @param password String - password or passcode to be sent to server
 */
public void setHttpAuth(String user, String password) {
  if (user != null) {
  
    requestHeader.addField("Authorization", Strings.cat("Basic ", Base64.encode(Strings.cat(user, ":", password))));
  }
}

/**
 * Set request header of this instance
 * @param requestHeader request header object
 */
public void setRequestHeader (HttpHeader requestHeader) {
  this.requestHeader = requestHeader;
}

/**
 * Set method in which request is to be sent.
 * @param mtoken Method to use in this request
 */
public void setRequestMethod (String mtoken) throws ProtocolException {

  super.setRequestMethod (mtoken);
  int method = HttpHeader.getMethodValue (mtoken);
  switch (method) {
    default:
  }
}
/**
 * Method to insert a general header field
 */
public void setRequestProperty(String attr, String value) {
  requestHeader.setField(attr, value);
}

/**
 * Set proxy state for a given host name.
 * @param aHost String - host name to use or abandon.
 * @param use boolean - true to use proxy, false to abandon it.
 */
public static final void setUseProxy (String aHost, boolean use)
{
  if (aHost == null || aHost.length () == 0) {
    return;
  }

  String host = aHost.toLowerCase ();
  // Enabling removes the name from both tables, since it may have been stored as a pattern or as a
  // host.
  if (use) { // enabling a proxy
    // we don't know if enabled proxy is pattern or host, so
    // clear from both tables
    noProxyHosts.remove (host);
    noProxyWildcardHosts.remove (host);
  }
  else { // disabling
    // if this is a pattern, add it to wildcard table ...
    if (host.indexOf ('*') >= 0) {
      noProxyWildcardHosts.put (host, host);
    }
    else { // ... otherwise add to exact host table
      noProxyHosts.put (host, host);
    }
  }
}

/**
 * Set up proxy rules. Recompute if changed.
 */
static final synchronized void setupProxyRules ()
{
  // A rebuild replaces all entries, including ones added directly through setUseProxy.
  String skipList = System.getProperty ("watt.net.proxySkipList", "localhost");
  // quick test for same list: reference comparison of the property value
  if (skipList == lastSkipList) {
    return;
  }
  noProxyHosts.clear ();
  noProxyWildcardHosts.clear ();

  // built new lists
  StringTokenizer st = new StringTokenizer (skipList, ", ");
  while (st.hasMoreTokens ()) {
      setUseProxy (st.nextToken(), false);
  }
  lastSkipList = skipList;
}

/**
 * Update a cookies list with cookies from HTTP response header
 * @param cookieList Vector containing HttpCookie objects; this may be updated to contain new cookies
 * @param newCookies Vector containing HttpCookie objects; these are new cookies from an HTTP response,
 *        may be null
 * @param host String - hostname from which newCookies were received (for missing but required domain field)
 */
protected void updateCookieList (Vector cookieList, Vector newCookies, String host) {
  HttpCookie toMatch = null;
  int find;

  // Nothing happens when either list is null.
  if ((newCookies != null) && (cookieList != null)) {
    for (int i = 0; i < newCookies.size(); ++i) {
      HttpCookie next = (HttpCookie) newCookies.elementAt (i);
      // fixup missing domains
      if (next.domain == null) next.domain = host;
      find = -1;
      for (int j = 0; j < cookieList.size(); ++j) {
        toMatch = (HttpCookie) cookieList.elementAt (j);
        if (toMatch.match (next) == true) {
          find = j;
          break;
        }
      }
      // With no matching cookie the new one is appended. Otherwise toMatch still holds the first
      // match, because the search loop breaks on it; that cookie is updated in place and removed
      // when updateFrom returns false.
      if (find == -1) {
        cookieList.addElement (next);
      }
      else {
        if (toMatch.updateFrom (next) == false) {
          cookieList.removeElement (toMatch);
        }
      }
    }
  }
}
}
