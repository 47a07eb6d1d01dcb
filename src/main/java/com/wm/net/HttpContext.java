package com.wm.net;

import com.wm.net.resources.HttpFormatExceptionBundle;
import com.wm.util.Base64;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds client HTTP state across requests: default and per-URL basic credentials, permanent
 * headers, cookies and the most recent connection. Temporary credentials and headers apply to one
 * request and are cleared once its response stream is obtained.
 */
public class HttpContext implements
	        Cloneable,
	      Serializable {
	public static final int NETSVC0001 = 1;
	public static final int NETSVC0002 = 2;
	public static final int NETSVC0003 = 3;
	public static final int NETSVC0004 = 4;

	URL url = null;

	URLConnection connection = null;
	Values headerInfo = new Values();
	Vector cookies = new Vector();

	String httpUser = null, httpPass = null;
	boolean useCookies = false;

	Values tempHeaderInfo = null;
	String tempHttpUser = null, tempHttpPass = null;
	Vector authList = new Vector();

	static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";
	String defaultContentType = DEFAULT_CONTENT_TYPE;

	/**
	 * Construct an HttpContext with defaults. Specify watt.net.httpUser and
	 * watt.net.httpPass in order to set defaults for the user and password,
	 * and watt.net.useCookies to enable cookies.
	 */
	public HttpContext() {
		// An absent property leaves the user null, and then setHttpAuth sends no Authorization
		// header.
		httpUser = System.getProperty("watt.net.httpUser");
		httpPass = System.getProperty("watt.net.httpPass");
		String cookiesSetting = System.getProperty("watt.net.useCookies");
		// A missing property gives false, so cookies stay off unless the property is "true", in
		// any case.
		useCookies = new Boolean(cookiesSetting).booleanValue();
	}

	/**
	 * Construct an HttpContext and use the specified user and pass as default for
	 * basic authentication unless otherwise specified.
	 * 
	 * @param user user id for basic authentication
	 * @param pass password id for basic authentication
	 */
	public HttpContext(String user, String pass) {
		this();
		setAuth(user, pass);
	}

	/**
	 * Associate a user name and a password with a URL. The default is that a
	 * user name and password are made available for ALL URLs.
	 * 
	 * @param user user id for basic authentication
	 * @param pass password id for basic authentication
	 * @param urlString the URL to associate this user and pass with
	 */
	public void addAuth(String user, String pass, String urlString) {
		// An equal entry is replaced in place, so it keeps its position; position matters because
		// checkUrlAuth lets the last matching entry win.
		HttpAuth auth = new HttpAuth(user, pass, urlString);
		if (!authList.contains(auth))
			authList.addElement(auth);
		else {
			int ndx = authList.indexOf(auth);
			authList.setElementAt(auth, ndx);
		}
	}

	/**
	 * A null map is allowed because tempHeaderInfo is usually null. Every value must be a String,
	 * or the cast throws ClassCastException.
	 */
	private void addRequestHeaderInfo(URLConnection c, Values hash) {
		if (hash == null)
			return;

		String Key, Value;
		for (Enumeration e = hash.keys(); e.hasMoreElements();) {
			Key = (String) e.nextElement();
			Value = (String) hash.get(Key);
			c.setRequestProperty(Key, Value);
		}

	}

	/**
	 * Copies matching per-URL credentials into the temporary slots. Temporary credentials set by
	 * the caller take precedence, and the loop does not stop at the first match, so when several
	 * entries match, the last one wins.
	 */
	public void checkUrlAuth(URL url) {
		// if temporary user is defined, don't change it
		if (tempHttpUser != null)
			return;

		if (url == null)
			return;
		if (authList.size() == 0)
			return;
		// Matching uses the URL with its query removed.
		String toMatch = getURLPath(url.toString());
		for (int i = 0; i < authList.size(); i++) {
			HttpAuth a = (HttpAuth) authList.elementAt(i);
			if (a.match(toMatch)) {
				setTempAuth(a.user, a.pass);
			}
		}
	}

	public InputStream del(String urlString) throws java.io.IOException {
		if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0002, 64)) {
			JournalLogger.logDebugPlus(5, NETSVC0002, 64,
					urlString);
		}
		// Method codes index HttpHeader.reqStrType; 6 is the code used for DELETE.
		return getInputStream(6, urlString);
	}
	/**
	 * Ends the one-shot state so the next request falls back to the defaults. Clearing is
	 * idempotent, so calling it more than once per request does no harm.
	 */
	private InputStream finishInputStream(InputStream is) throws IOException {
		tempHttpUser = null;
		tempHttpPass = null;
		tempHeaderInfo = null;
		return is;
	}

	/**
	 * Perform an HTTP/GET request with no arguments to a URL.
	 * 
	 * @param urlString the full URL
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream get(String urlString) throws java.io.IOException {
		if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0002, 64)) {
			JournalLogger.logDebugPlus(5, NETSVC0002, 64,
					urlString);
		}
		return getInputStream(0, urlString);
	}

	/**
	 * Perform an HTTP/GET request with form data to a URL.
	 * 
	 * @param url the complete URL
	 * @param arg the formdata
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream get(String url, String arg) throws IOException {
		// arg must not be null. It is appended as given, without encoding, and an empty arg adds
		// no "?".
		return get(url + (arg.length() > 0 ? "?" + arg : ""));
	}

	/**
	 * Find the base URL for the latest connection. The base URL is the resource
	 * that you'd have to GET in order to retrieve the given resource. For example,
	 * the baseURL for any static image resource it is the "directory" that contains
	 * the image. For dynamic, servlet/ati/cgi resources, it is the resource that
	 * processes the image.
	 */
	public String getBaseURL() {
		if (connection == null || !(connection instanceof HttpURLConnection))
			return getURL();

		String url = ((HttpURLConnection) connection).getBaseURL();
		return url != null ? url : getURL();
	}

	/**
	 * Clone this HttpContext.
	 * 
	 * @return an HttpContext clone
	 */
	public HttpContext getClone() {
		try {
			// Object.clone is shallow, so the clone shares headerInfo, cookies and authList with
			// this context. A change to one is seen by the other.
			return (HttpContext) this.clone();
		} catch (CloneNotSupportedException e) {
			JournalLogger.logError(NETSVC0001, 64);
			// The class is Cloneable, so this branch only gives a fresh context with the
			// system-property defaults.
			return new HttpContext();
		}
	}

	protected URL getConnectionURL() {
		return url;
	}

	public Vector getCookieInfo() {
		if (connection instanceof HttpURLConnection)
			return ((HttpURLConnection) connection).getCookies();
		else
			return null;
	}

	/**
	 * Return the cookie vector.
	 * 
	 * @return a vector of cookies
	 */
	public Vector getCookies() {
		return cookies;
	}

	/**
	 * Follows redirects for as long as the connection signals them with RedirectException. Each
	 * hop takes the redirect's URL and cookie vector and resends the original request header.
	 */
	private InputStream getFinalInputStream() throws IOException {
		InputStream is = null;
		try {
			for (;;) {
				boolean redir = false;
				try {
					is = connection.getInputStream();
				} catch (RedirectException r) {
					redir = true;
					this.url = r.url;
					this.cookies = r.cookies;

					connection = redirectURLConnection(r.requestHeader);
				}
				if (!redir)
					break;
			}
		} catch (IOException e) {
			finishInputStream(null);
			throw e;
		}
		return finishInputStream(is);
	}

	/**
	 * Return a Hashtable of all header information which was returned from the last
	 * connection made. The keys are in lower case. For example, from this
	 * document...
	 * 
	 * <pre>
	 * Cache-Control:no-cache
	 * Pragma: no-cache
	 * HTTP/1.0 200 OK
	 * Server: Jigsaw/1.0.4
	 * Date: Thu, 12 Nov 1998 21:56:10 GMT
	 * Accept-Ranges: bytes
	 * Connection: close
	 * Content-Type: text/html
	 * </pre>
	 * 
	 * ...you'd get a Hashtable with keys "server" and "date" having values "Jigsaw,
	 * etc..."
	 * 
	 * @return the Hashtable of header information
	 */
	public Hashtable getHeaderInfo() {
		if (connection == null)
			return null;

		Hashtable h = new Hashtable();
		// Stops at the first null key. Keys are lowercased, so when a header repeats, only its
		// last value is kept.
		for (int i = 0;; i++) {
			String n = connection.getHeaderFieldKey(i);
			if (n == null)
				break;
			n = n.toLowerCase();
			String v = connection.getHeaderField(i);
			h.put(n, v);
		}
		return h;
	}

	/**
	 * Create an input stream containing the response from a URL using the specified
	 * HTTP method.
	 * 
	 * @param method one of the GET, PUT, POST, DELETE, etc. values defined in
	 *               HttpHeader
	 * @param urlString a full URL
	 * @return an InputStream containing the HTTP response
	 */
	public InputStream getInputStream(int method, String urlString)
			throws java.io.IOException {
		// A string without "://" is read as a local file path, and the method is ignored. For
		// example, "C:\dir\a.txt?x=1" opens C:\dir\a.txt and records url as file:/C|/dir/a.txt.
		if (urlString.indexOf("://") < 0) {
			// the url name may have a query in the name.
			int qpos = urlString.indexOf("?");
			if (qpos < 0)
				qpos = urlString.length();
			urlString = urlString.substring(0, qpos);
			url = new URL("file:/" + urlString.replace(':', '|').replace('\\', '/'));
			finishInputStream(null);
			return new FileInputStream(urlString);
		} else
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				// Malformed URLs are reported as HttpFormatException, which is still an
				// IOException.
				throw new HttpFormatException(
						HttpFormatExceptionBundle.class,
						HttpFormatExceptionBundle.MALFORMED_URL, "", urlString);
			}

		return getInputStream(method, url);
	}

	public InputStream getInputStream(int method, URL url)
			throws java.io.IOException {
		this.url = url;
		// getURLConnection also stores the connection in the field. The cast below requires an
		// HttpURLConnection from this package.
		connection = getURLConnection();

		((HttpURLConnection) connection)
				.setRequestMethod(HttpHeader.reqStrType[method].toUpperCase());

		return finishInputStream(getFinalInputStream());
	}
	/**
	 * Perform an HTTP/GET request with no arguments to a URL.
	 * 
	 * @param urlString the full URL to use
	 * @return an inputStream containing the resulting docoments text
	 * @throws IOException if there is a problem performing the get
	 */
	public InputStream getInputStream(String urlString) throws IOException {
		return getInputStream(0, urlString);
	}

	public InputStream getInputStream(URL url) throws java.io.IOException {
		return getInputStream(0, url);
	}
	private OutputStream getOutputStream(int method, String urlString)
			throws java.io.IOException {
		return getOutputStream(method, urlString, null);
	}

	private OutputStream getOutputStream(int method, String urlString,
			String contentType) throws java.io.IOException {
		return getOutputStream(method, urlString, contentType, null);
	}

	/**
	 * The URL and connection are replaced before anything is written. An explicit contentType
	 * overrides the default that setConnectionInfo has already set.
	 */
	private OutputStream getOutputStream(int method, String urlString,
			String contentType, InputStream is) throws java.io.IOException {
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			throw new HttpFormatException(
					HttpFormatExceptionBundle.class,
					HttpFormatExceptionBundle.MALFORMED_URL, "", urlString);
		}
		connection = getURLConnection();
		connection.setDoOutput(true);
		((HttpURLConnection) connection)
				.setRequestMethod(HttpHeader.reqStrType[method].toUpperCase());
		if (contentType != null)
			connection.setRequestProperty("Content-type", contentType);
		// A non-null source stream goes to the connection, which writes the body from it.
		if (connection instanceof HttpURLConnection)
			return ((HttpURLConnection) connection).getOutputStream(is);
		else
			return connection.getOutputStream();
	}

	/**
	 * Return the most recent response header
	 * 
	 * @return an HttpHeader
	 */
	public HttpHeader getResponseHeader() {
		if (connection instanceof HttpURLConnection)
			return ((HttpURLConnection) connection).getResponseHeader();
		else
			return null;
	}

	/**
	 * Get the most recent response header value associated with a particular key
	 * based on an inputStream response.
	 * 
	 * @param header the key for the header value
	 * @return the header value associated with the key
	 */
	public String getResponseHeader(String header) {
		if (connection == null)
			return null;
		return connection.getHeaderField(header);
	}

	public String getURL() {
		// Prefers the live connection's URL, which after a redirect is the target URL.
		if (connection != null)
			return connection.getURL().toString();

		if (url != null)
			return url.toString();

		return null;
	}

	protected URLConnection getURLConnection() throws IOException {
		// Per-URL credentials must be in the temporary slots before setConnectionInfo reads them.
		checkUrlAuth(url);
		connection = HttpURLConnection.getHttpURLConnection(url);
		setConnectionInfo(connection);
		return connection;
	}

	public String getURLPath(String url) {
		if (url == null)
			return null;

		String path = url;
		// get rid of anything from the first "?" after the "//".
		int i = path.indexOf("//");
		if (i >= 0) {
			int k = path.indexOf("?", i + 2);
			if (k > i) {
				path = path.substring(0, k);
			}
		}
		return path;
	}

	/**
	 * Perform an HTTP/HEAD request with no arguments to a URL.
	 * 
	 * @param urlString the full URL
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream head(String urlString) throws java.io.IOException {
		if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0002, 64)) {
			JournalLogger.logDebugPlus(5, NETSVC0002, 64,
					urlString);
		}

		// 3 is the HEAD code in HttpHeader.reqStrType.
		return getInputStream(3, urlString);
	}

	/**
	 * Perform an HTTP/HEAD request with data with to a URL.
	 * 
	 * @param url the complete URL
	 * @param arg the formdata
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream head(String url, String arg) throws IOException {
		return head(url + (arg.length() > 0 ? "?" + arg : ""));
	}

	public boolean isUseCookies() {
		return useCookies;
	}

	/**
	 * Perform an HTTP/OPTIONS request with no arguments to a URL.
	 * 
	 * @param urlString the full URL to use
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream options(String urlString) throws java.io.IOException {
		if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0002, 64)) {
			JournalLogger.logDebugPlus(5, NETSVC0002, 64,
					urlString);
		}

		return getInputStream(5, urlString);
	}

	/**
	 * The returned output stream is not written here; the body comes from sourceStream.
	 */
	public InputStream post(String urlString, InputStream sourceStream,
			String contentType) throws IOException {
		getOutputStream(2, urlString, contentType, sourceStream);
		return finishInputStream(getFinalInputStream());
	}

	/**
	 * Perform an HTTP/POST request with a data argument to a URL. Use the default
	 * ContentType.
	 * 
	 * @param urlString the complete URL
	 * @param data the form data
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream post(String urlString, String data)
			throws java.io.IOException {
		return post(urlString, data, null);
	}

	/**
	 * Perform an HTTP/POST request with a data argument to a URL. Use any
	 * ContentType specified.
	 * 
	 * @param urlString the complete URL
	 * @param data the form data
	 * @param contentType the content type
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream post(String urlString, String data, String contentType)
			throws IOException {
		OutputStream outStream = getOutputStream(2, urlString,
				contentType);

		// Null or empty data still sends the POST, with no body.
		if (data != null && data.length() != 0) {
			if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0002, 64)) {
				JournalLogger.logDebugPlus(5, NETSVC0002, 64,
						data);
			}

			outStream.write(EncUtil.getNetBytes(data));
		}
		return finishInputStream(getFinalInputStream());
	}

	/**
	 * Perform an HTTP/POST request with a byte array data argument to a URL. Use
	 * the default ContentType.
	 * 
	 * @param urlString the complete URL
	 * @param data the post data
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream post(String urlString, byte[] data)
			throws java.io.IOException {
		return post(urlString, data, null);
	}

	/**
	 * Perform an HTTP/POST request with a byte array data argument to a URL. Use
	 * any contentType specified.
	 * 
	 * @param urlString the complete URL
	 * @param data the post data
	 * @param contentType the contentType
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream post(String urlString, byte[] data, String contentType)
			throws java.io.IOException {
		OutputStream outStream = getOutputStream(2, urlString,
				contentType);

		if (data != null && data.length != 0) {
			if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0002, 64)) {
				// Decoded with the platform default charset, for the log only.
				JournalLogger.logDebugPlus(5, NETSVC0002, 64,
						new String(data));
			}

			outStream.write(data);
		}

		return finishInputStream(getFinalInputStream());
	}

	/**
	 * Perform an HTTP/PUT request with a data argument to a URL. Use the default
	 * ContentType.
	 * 
	 * @param urlString the complete URL
	 * @param data the post data
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream put(String urlString, String data)
			throws java.io.IOException {
		return put(urlString, data, null);
	}

	/**
	 * Perform an HTTP/PUT request with a data argument to a URL. Use any
	 * ContentType specified.
	 * 
	 * @param urlString the complete URL
	 * @param data the post data
	 * @param contentType the contentType
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream put(String urlString, String data, String contentType)
			throws IOException {
		OutputStream outStream = getOutputStream(1, urlString,
				contentType);

		if (data != null && data.length() != 0) {
			if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0002, 64)) {
				JournalLogger.logDebugPlus(5, NETSVC0002, 64,
						data);
			}

			outStream.write(EncUtil.getNetBytes(data));
		}
		return finishInputStream(getFinalInputStream());
	}

	/**
	 * Perform an HTTP/PUT request with a byte array data argument to a URL. Use the
	 * default ContentType.
	 * 
	 * @param urlString the complete URL
	 * @param data the post data
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream put(String urlString, byte[] data)
			throws java.io.IOException {
		return put(urlString, data, null);
	}

	/**
	 * Perform an HTTP/PUT request with a byte array data argument to a URL. Use any
	 * ContentType specified.
	 * 
	 * @param urlString the complete URL
	 * @param data the post data
	 * @param contentType the contentType
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream put(String urlString, byte[] data, String contentType)
			throws java.io.IOException {
		OutputStream outStream = getOutputStream(1, urlString,
				contentType);

		if (data != null && data.length != 0) {
			if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0002, 64)) {
				JournalLogger.logDebugPlus(5, NETSVC0002, 64,
						new String(data));
			}

			outStream.write(data);
		}

		return finishInputStream(getFinalInputStream());
	}

	/**
	 * An HttpURLConnection reuses the original request header, so the redirected request carries
	 * the same authorization and headers. Only cookies are applied again, from the redirect's
	 * vector.
	 */
	private URLConnection redirectURLConnection(HttpHeader requestHeader)
			throws java.io.IOException {
		connection = HttpURLConnection.getHttpURLConnection(url);

		if (!(connection instanceof HttpURLConnection)) {
			setConnectionInfo(connection); // set authorization, headers and cookies
			return connection;
		}

		// reuse the original request header for the redirected request
		((HttpURLConnection) connection).setRequestHeader(requestHeader);

		if (useCookies) {
			((HttpURLConnection) connection).setCookies(cookies);
		}

		return connection;
	}

	/**
	 * Set the default user id and password for basic authentication about to be
	 * performed.
	 * 
	 * @param user user id for basic authentication
	 * @param pass password id for basic authentication
	 */
	public void setAuth(String user, String pass) {
		httpUser = user;
		httpPass = pass;
	}

	/**
	 * Temporary credentials take precedence over the defaults. Headers go in this order: default
	 * content type, permanent headers, then temporary headers.
	 */
	public void setConnectionInfo(URLConnection c) {
		if (tempHttpUser != null) {
			setHttpAuth(c, tempHttpUser, tempHttpPass);
		} else
			setHttpAuth(c, httpUser, httpPass);

		if (defaultContentType != null)
			c.setRequestProperty("Content-type", defaultContentType);

		addRequestHeaderInfo(c, headerInfo);
		addRequestHeaderInfo(c, tempHeaderInfo);

		if (useCookies && connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).setCookies(cookies);
	}

	/**
	 * Specify the vector of cookies to use or resend to the http host across
	 * redirects.
	 * 
	 * @param cookies a vector containing the HttpCookies to resend.
	 */
	public void setCookies(Vector cookies) {
		this.cookies = cookies;
	}

	/**
	 * Set a default content type that is sent with every request, unless it is
	 * null.
	 * 
	 * @param ct the content type string
	 */
	public void setDefaultContentType(String ct) {
		defaultContentType = ct;
	}

	/**
	 * A null user sends no Authorization header. The value is Base64 of "user:password".
	 */
	public void setHttpAuth(URLConnection c, String user, String password) {
		if (user != null)
			c.setRequestProperty("Authorization",
					"Basic " + Base64.encode(user + ":" + password));
	}

	/**
	 * Specify a http request header that will be sent within the header for this
	 * HttpContext.
	 * 
	 * @param header the requset header tag
	 * @param value the content to send
	 */
	public void setRequestHeader(String header, String value) {
		// Permanent: it is sent with every request made through this context.
		headerInfo.put(header, value);
	}

	/**
	 * Temporarily change the username/password for the next request.
	 * 
	 * @param user username
	 * @param pass password
	 */
	public void setTempAuth(String user, String pass) {
		tempHttpUser = user;
		tempHttpPass = pass;
	}

	/**
	 * Applies to the next request only; finishInputStream clears it.
	 */
	public void setTempHdr(Values hdrInfo) {
		tempHeaderInfo = hdrInfo;
	}

	public void setUseCookies(boolean useCookies) {
		this.useCookies = useCookies;
	}

	/**
	 * Perform an HTTP/TRACE request with no arguments to a URL. This gives you a
	 * loop-back copy of the requst.
	 * 
	 * @param urlString the full URL
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream trace(String urlString) throws java.io.IOException {
		if (JournalLogger.isLogEnabledDebugPlus(5, NETSVC0002, 64)) {
			JournalLogger.logDebugPlus(5, NETSVC0002, 64,
					urlString);
		}

		// 7 is the TRACE code in HttpHeader.reqStrType.
		return getInputStream(7, urlString);
	}

	/**
	 * Perform an HTTP/TRACE request with form data to a URL.
	 * 
	 * @param url the complete URL
	 * @param arg the formdata
	 * @return an inputStream containing the resulting docoments text
	 */
	public InputStream trace(String url, String arg) throws IOException {
		return trace(url + (arg.length() > 0 ? "?" + arg : ""));
	}
}
