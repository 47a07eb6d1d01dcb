package com.wm.net;

import com.wm.net.resources.HttpFormatExceptionBundle;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * HTTP request or response header: the request/status line and the MIME fields.
 */

public final class HttpHeader implements ValuesCodable
{
	// request/response line
	public static final byte[] EOL      = {13, 10};
	public static final String HVER0_9  = "HTTP/0.9";
	public static final String HVER1_0  = "HTTP/1.0";
	public static final String HVER1_1  = "HTTP/1.1";
	/**
	 * key for response code int value
	 */
	public static final String KEY_STATUS_CODE="status";
	/**
	 * key for response message string value
	 */
	public static final String KEY_STATUS_MESSAGE="statusMessage";
	/** key for the Values element containing the MIME header
	 *  field name and value pairs */
	public static final String KEY_CONTENT_LINES="lines";
	/** default initial status string used in the absence of specific status values */
	public static final String INIT_STATUS_STRING="OK";
	/** default initial status code used in the absence of a received status code */
	public static final int INIT_STATUS=200;
	
        public static final int REQUEST = 1;
        public static final int RESPONSE = 2;

	public static final int GET = 0;
	public static final int PUT = 1;
	public static final int POST = 2;
	public static final int HEAD = 3;
	public static final int CONNECT = 4;
	public static final int OPTIONS = 5;
	public static final int DELETE = 6;
	public static final int TRACE = 7;

	protected int ch = -1;
	protected byte[] buffer = new byte[128];
	protected int bsize = 0;
	protected boolean statusIsValid = false;
        
	
	public static final String[] reqStrType = {"GET","PUT","POST","HEAD",
											"CONNECT","OPTIONS","DELETE",
											"TRACE"};
        List attrs = new List();
        Vector cookies = new Vector(3);
        int hdrType;
        int requestType = GET;
        String requestUrl;
        String rawRequestUrl;
        URL url;
        boolean usingProxy = false;
	boolean hasBody = true;
        int stat = INIT_STATUS;
	String statMessage = INIT_STATUS_STRING;
	String authType = null;
	String authRealm = null;
	String baseUrl;
	String httpVer = HVER1_0;
		int connectPort = 443;

        public HttpHeader(int hdrType)
        {
	    this(hdrType, null);
        }

        public HttpHeader(int hdrType, int requestType, URL url)
        {
            this.hdrType = hdrType;
            this.requestType = requestType;
            this.url = url;
        }

        public HttpHeader(int hdrType, URL url)
        {
            this.hdrType = hdrType;
            this.url = url;
        }

        public void addField(String attr, int value)
        {
            addField(attr, Integer.toString(value));
        }

        public void addField(String attr, String value)
        {
	    if ( value != null )
		value = value.trim();
            attrs.addElement(new header(attr, value));
        }

        protected final void append(int c)
        {
            if (bsize + 1 >= buffer.length) {
                byte[] nb = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, nb, 0, buffer.length);
                buffer = nb;
            }
            buffer[bsize ++] = (byte) c;
        }
// growable character pool filled by readUntil
	char [] pool = new char[40];
	int poolPos;
	String bString()
	{
		return new String(pool, 0, poolPos);
	}

	int lastCh;
	void bwrite(int ch)
	{
		lastCh = ch;
		pool[poolPos++] = (char) ch;
		if (poolPos == pool.length) {
			char [] npool = new char[pool.length*2];
			System.arraycopy(pool, 0, npool, 0, pool.length);
			pool = npool;
		}
	}

	public void clearField(int num)
	{
		if (num < attrs.size()) {
			attrs.removeElementAt(num);
		}
	}

	public void clearField(String attr)
	{
		for (int i = 0; i < attrs.size(); i++) {
			if (((header)attrs.elementAt(i)).attr.equalsIgnoreCase(attr)) {
				attrs.removeElementAt(i);
				i--;
			}
		}
	}

	protected void expect(int car, InputStream input)
	throws IOException
	{
		if (car != ch) {
			String sc = new Character( (char)car ).toString();
			String se = new Character( (char)ch ).toString();
			Object[] args = { sc, new Integer(car),
				se, new Integer(ch), new String(buffer, 0, 0, bsize) };
			throw new NetException( NetExceptionBundle.class, NetExceptionBundle.EXPECTING_ERROR, "", args );
		}
		this.ch = input.read();
	}

	/**
	 * Exposes auth realm from WWW-Authenticate header lines
	 *
	 * If a WWW-Authenticate header of type "Basic" was read, this will
	 * return the value of its realm portion.
	 * Only Basic realms are supported at the present time.
  	 *
  	 * @return A String containing the value of the realm field of the header
  	 *
  	 */

	public String getAuthRealm()
	{
		return authRealm;
	}

	/**
	 * Exposes auth type from WWW-Authenticate header lines
	 *
	 * If a WWW-Authenticate header was read, this will
	 * return its type
  	 *
  	 * @return A String containing the type of the authentication header
  	 *
  	 */

	public String getAuthType()
	{
		return authType;
	}

	/** get content-base header value */

	public String getBaseURL()
	{
		return baseUrl;
	}

	public int getConnectPort ()
	{
		return connectPort;
	}

	public Vector getCookies()
	{
		return cookies;
	}

	/**
	 * return the name of the attribute of a request/response field
	 * @param num attribute number to fetch
	 * @return attribute name or null
	 */
	public String getFieldAttribute(int num)
	{
		if (num < attrs.size()) {
			return ((header)attrs.elementAt(num)).attr;
		} else {
			return null;
		}
	}

    /**
	 * Returns the name of a field (same as getFieldAttribute).
     * @param num the field in the list of MIME fields to interrogate.
     */
    public String getFieldName(int num)
    {
        if (num < attrs.size())
            return ((header)attrs.elementAt(num)).attr;
        else
            return null;
    }

    /**
	 * Returns the value of a field.
     * @param num the field in the list of MIME fields to interrogate.
     */
	public String getFieldValue(int num)
	{
        if (num < attrs.size())
            return ((header)attrs.elementAt(num)).val;
        else
            return null;
    }
	public String getFieldValue(String attr)
	{
		int aSize = attrs.size();
		for (int i = 0; i < aSize; i++) {
			if (((header)attrs.elementAt(i)).attr.equalsIgnoreCase(attr)) {
				return ((header)attrs.elementAt(i)).val;
			}
		}
		return null;
	}

	public static int getMethodValue(String strMethod)
	{
		int ndx = -1;
		for (ndx = 0; ndx < reqStrType.length; ndx++) {
			if (strMethod.equalsIgnoreCase(reqStrType[ndx]))
				break;
		}

		if (ndx >= reqStrType.length) {
			ndx = -1;
		}
		return ndx;
	}

	/**
	 * return the number of attributes in the header.
	 * @return count of attributes received and/or set (usually)
	 */
	public int getNumFields()
	{
		return attrs.size();
	}

	/** Find out what request type was received on this server */

	public int getRequestType()
	{
		return requestType;
	}

	/** Find out what requested url was received on this server */

	public String getRequestUrl()
	{
		return requestUrl;
	}

	/**
	 * Return the response code from the response
	 * @return HTTP status code in the response
	 */
	public int getResponseCode()
	{
		return stat;
	}

	/**
	 * Return the response message from the response.
	 * @return HTTP status message in the response
	 */
	public String getResponseMessage()
	{
		return statMessage;
	}

	String getUrl(InputStream is)
		throws IOException
	{
		String ret = null;
		byte [] ba = readBytesUntil( is, ' ', '\n' );
		byte [] baout = null;
		rawRequestUrl = new String( ba, "UTF8" );

		ret = EncodeURL.unescape( ba, EncUtil.getNetEncoding(), (int)'?' );
		if ( ret == null )
		{
		ret = EncodeURL.unescape( ba, EncUtil.getURLEncoding(), (int)'?' );

		if ( ret == null) // if not valid URL encoding use char-by-char
			// interpretation
			ret = EncodeURL.unescape( ba, (int)'?' );
		}
		if ( ret != null)
			return ret;

		return new String();
	}

  /** return the entire header in a Values Object.
          Actually it parses the lines into a Values object of
	 name, value pairs found in the MIME header.
   * @return the header in a Values object
   */
	public Values getValues ()
	{
		String [][] lines = new String[attrs.size()][2];
		for (int i=0; i < lines.length; i++) {
		    header hdr = (header) attrs.elementAt(i);
		    lines[i][0] = hdr.attr;
		    lines[i][1] = hdr.val;
		}
		
		Object [][] o = { {KEY_CONTENT_LINES, lines},
				  {KEY_STATUS_CODE, Integer.toString(stat)},
				  {KEY_STATUS_MESSAGE, statMessage} };
		return new Values(o); 
	}

	public String getVersion()
	{
		return httpVer;
	}


	public static void main(String args[])
	throws Exception
	{
		HttpHeader hdr;

		if (args[0].startsWith("req")) {
			hdr = new HttpHeader(REQUEST);
		} else {
			hdr = new HttpHeader(RESPONSE);
		}
		hdr.read(new FileInputStream(args[1]));
		System.out.println(hdr);
	}


	protected String parseHeaderBody(InputStream input)
	throws IOException
	{
		bsize = 0;
		skipSpaces(input);
		loop: while (true) {
		switch (this.ch) {
		case -1:
			break loop;
		case 13:
			this.ch = input.read();
			if (this.ch == 10) {
				// fall through
			} else {
				append(13);
				continue loop;
			}
		case 10:
			this.ch = input.read();
			switch (this.ch) {
			case ' ':
			case '\t':
				do {
					this.ch = input.read();
				} while (this.ch == ' ' || this.ch == '\t');
				append(' ');
				append(this.ch);
				break;
			default:
				break loop;
			}
			break;
		default:
			append((char)this.ch);
			break;
		}
		this.ch = input.read();
		}
		return new String(buffer, 0, 0, bsize);
	}

	protected String parseHeaderName(InputStream input)
	throws IOException
	{
		bsize = 0;
		while (this.ch >= 32 && this.ch != ':') {
			append((char)this.ch);
			this.ch = input.read();
		}
		expect(':', input);
		if (bsize <= 0) {
			throw new NetException( NetExceptionBundle.class, NetExceptionBundle.EXPECTED_HDR_NAME, "" );
		}
		return new String(buffer, 0, 0, bsize);
	}

	/**
	 * Read the message
	 * @param is stream to read the header fields, body or data are not read
	 * @exception IOException any exception during read
	 */

	public void read(InputStream is)
		throws IOException
	{
		switch(hdrType)
		{
		case REQUEST: readRequest(is); break;
		case RESPONSE: readStatus(is); break;
		}

		if (!httpVer.equals(HVER0_9))
			readAttributes(is);
		if (hdrType == REQUEST
			&& httpVer.equals(HVER1_1)
			&& getFieldValue("Host") == null)
			throw new HttpFormatException( HttpFormatExceptionBundle.class,
								HttpFormatExceptionBundle.HTTP_BAD_REQUEST, "", 400);
	}


	void readAttributes(InputStream input)
	throws IOException
	{
		this.ch = input.read();
		loop:
		while (true) {
			if (this.ch == 13) {
				if ((this.ch = input.read()) == 10) {
					break loop;
				}
			} else if (this.ch == 10) {
				break loop;
			}
			String attr = parseHeaderName(input);
			skipSpaces(input);
			String val = parseHeaderBody(input);
			if (attr.equalsIgnoreCase("set-cookie")) {
				JournalLogger.logDebugPlus( 4, 1, 41, val );
				cookies.addElement(new HttpCookie(val, url));
			} else if (attr.equalsIgnoreCase("www-authenticate")) {
				java.util.StringTokenizer st = new java.util.StringTokenizer(val, " \"");
				authType = new String(st.nextToken());
				if (authType.equalsIgnoreCase("Basic")) {
					if (st.countTokens() >= 2) {
						st.nextToken(); // skip the realm keyword
						authRealm = new String(st.nextToken());
					}
				}
			} else if (attr.equalsIgnoreCase("content-base")) {
				JournalLogger.logDebugPlus( 3, 2, 38, val );
				baseUrl = val;
			}
			if ( JournalLogger.isLogEnabledDebugPlus( 3, 2, 38) )
				JournalLogger.logDebugPlus( 3, 2, 38, "<-- " + attr + ": " + val);
			addField(attr, val);
		}
	}


	byte [] readBytesUntil( InputStream is, int ch1, int ch2 )
		throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int data;

		while((lastCh = data = is.read()) != -1 && data != ch1 && data != ch2)
		{
			bos.write(data);
		}
		return bos.toByteArray();
	}


	void readRequest(InputStream is)
		throws IOException
	{
		String reqType = readUntil(is, ' ', '\n');
		if (reqType.length() == 0) {
			throw new NetException( NetExceptionBundle.class, NetExceptionBundle.CONNECTION_CLOSED, "" );
		}

		if (reqType.equals("GET"))
			requestType = GET;
		else if (reqType.equals("POST"))
			requestType = POST;
		else if (reqType.equals("PUT"))
			requestType = PUT;
		else if (reqType.equals("HEAD"))
			requestType = HEAD;
		else if (reqType.equals("CONNECT"))
			requestType = CONNECT;
		else if (reqType.equals("OPTIONS"))
			requestType = OPTIONS;
		else if (reqType.equals("TRACE"))
			requestType = TRACE;
		else if (reqType.equals("DELETE"))
			requestType = DELETE;
		else
			throw new HttpFormatException( HttpFormatExceptionBundle.class, HttpFormatExceptionBundle.HTTP_BAD_REQUEST, "", 400);

		requestUrl = getUrl(is);
		if ( requestUrl.length() == 0 ) {
			if ( requestType == OPTIONS ) {
				requestUrl = rawRequestUrl = "*";
			} else {
				throw new HttpFormatException( HttpFormatExceptionBundle.class, HttpFormatExceptionBundle.HTTP_BAD_REQUEST, "", 400);
			}
		}

		if ( JournalLogger.isLogEnabledDebugPlus( 3, 1, 39 ) )
			JournalLogger.logDebugPlus ( 3, 1, 39, reqType + " " + requestUrl );
		// Hack to gather the host and port for requests to the
		// CONNECT pseudo-URL.
		if (requestType == CONNECT) {
				try
				{
					url = new URL("http://" + requestUrl);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		}

		if (lastCh == '\n') {
			httpVer= HVER0_9;
			hasBody = false; // just GET url
		} else {
			String ver= readUntil(is, '\n');
			if ( ver != null
				&& ver.endsWith(".1"))
					httpVer= HVER1_1;
		}
	}

	void readStatus(InputStream is)
		throws IOException
	{
		boolean isMarked = false;

		if (is.markSupported()) {
			is.mark(20);
			isMarked = true;
		}
		String http = readUntil(is, ' ', '\n');
		if (!http.toLowerCase().startsWith("http/")) {
			if (http.length() == 0) {
				throw new NetException( NetExceptionBundle.class, NetExceptionBundle.CONNECTION_CLOSED, "" );
			} else if (isMarked) {
				is.reset();
				this.stat = INIT_STATUS;
				this.statMessage = INIT_STATUS_STRING;
				httpVer = HVER0_9;
			} else {
				throw new NetException( NetExceptionBundle.class, NetExceptionBundle.INVALID_HTTP_RESP, "", http);
			}
		} else {
			if (http.equalsIgnoreCase("http/1.1")) {
				setHttpVersion(1);
			}
			String statM = readUntil(is, ' ', '\n');
			if ( JournalLogger.isLogEnabledDebugPlus( 3, 1, 40 ) )
					JournalLogger.logDebugPlus ( 3, 1, 40, http + " " + statM );
			if ( statM != null && statM.length() > 0)
			    try {
				this.stat = Integer.parseInt(statM);
				statusIsValid = true;
			    } catch (NumberFormatException e) {
				throw new NetException( NetExceptionBundle.class, NetExceptionBundle.INVALID_HTTP_RESP_STATUS, "" );
			}

			this.statMessage = (lastCh == '\n') ? "" : readStatusMessage ( is, '\n' );

		}
	}

	String readStatusMessage ( InputStream is, int ch )
		throws IOException
	{
		// collect the raw bytes so the status message is decoded as UTF8
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		while ((lastCh = is.read()) != -1 && lastCh != ch) {
			if (lastCh != (int) '\r' ) // carriage returns are dropped
				bos.write(lastCh);
		}

		byte[] ba = bos.toByteArray();

		return new String ( ba, "UTF8" );
	}

	String readUntil(InputStream is, int ch)
		throws IOException
	{
		poolPos = 0;
		while ((lastCh = is.read()) != -1 && lastCh != ch) {
			if (lastCh != (int) '\r' ) // carriage returns are dropped
				bwrite(lastCh);
		}
		return bString();
	}

	String readUntil(InputStream is, int ch1, int ch2)
		throws IOException
	{
		poolPos = 0;

		while ((lastCh = is.read()) != -1 && lastCh != ch1 && lastCh != ch2) {
			if (lastCh != (int) '\r' ) // carriage returns are dropped
				bwrite(lastCh);
		}
		return bString();
	}

	/** set the connect port for use in the pseudo-url hack for
	 *  CONNECT requests
	 * @param port connect to this port
	 */

	public void setConnectPort(int port)
	{
		connectPort = port;
	}

	public void setField(String attr, String value)
	{
		if ( value != null )
			value = value.trim();
		int aSize = attrs.size();
		for (int i = 0; i < aSize; i++) {
			header cur = (header)attrs.elementAt(i);
			if ( cur.attr.equalsIgnoreCase(attr)) {
				if ( cur.attr.equalsIgnoreCase("cookie") )
					cur.val = Strings.cat ( cur.val, "; ", value );
				else
					cur.val = value;

				return;
			}
		}
		addField(attr, value);
	}

        /**
         * Sets the version of the HTTP protocol to be used on the connection.
         */

        public void setHttpVersion(int i)
        {
            if (i == 1)
                httpVer= HVER1_1;
        }

	/** Set the request type. Determine what should be requested.
	 * @param requestType use the constants in HttpHeader such as GET
	 */

	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}

	/** set the URL for request or response headers
	 * @param u url required in request headers, used in cookie definitions in response headers
	 */
	public void setRequestUrl(URL u)
	{
		url = u;
	}

	/** Set the response code and message for a response header
	 * @param code HTTP status code
	 * @param msg response message
	 */

        public void setResponse(int code, String msg)
        {
		setResponseCode(code);
		setResponseMessage(msg);
        }

	/**
	 * Set the response code from the response
	 */
	public void setResponseCode(int code)
	{
	    statusIsValid = true;
		this.stat = code;
	}

	/** Set the response message from a response header
	 */
	public void setResponseMessage(String msg)
	{
		this.statMessage = msg;
	}

	/** Set if header is output for use with proxy servers
	 * @param using true for PROXY usage; false for nonproxy usage
	 */
	public void setUsingProxy(boolean using)
	{
		usingProxy = using;
	}

	public void setValues (Values val)
	{
		// not yet implemented
	}

	protected void skipSpaces(InputStream input)
	throws IOException
	{
		while (this.ch == ' ' || this.ch == '\t') {
			this.ch = input.read();
		}
	}

    /** State of response line to the header. Use this method if a response code other than 200 or 0 is possible.
    * @return true if a response line was found; false otherwise
    */

    public boolean statusIsValid()
    {
	return statusIsValid;
    }

	public String toString()
	{
		try {
		ByteOutputBuffer bo = new ByteOutputBuffer();
		write(bo);
		return bo.toString( EncUtil.getNetEncoding() );
		} catch(Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String unescape(String inStr)
	{
		StringBuffer outStr = new StringBuffer();
		int len = inStr.length();
		char escChar;

		for (int i = 0; i < len;i++) {
		switch (escChar = inStr.charAt(i)) {
			case '%':
				if (i + 2 >= len) {
					// truncated escape sequence
					return "";
				}
				int val1 = Character.getNumericValue(
					inStr.charAt(i + 1));
				int val2 = Character.getNumericValue(
					inStr.charAt(i + 2));
				if (val1 >= 0 && val1 <= 7
					&& val2 >= 0 && val2 <= 15) {
					// both chars are in appropriate range
					String hexStr = inStr.substring(
						i + 1, i + 3);
					i++;
					// get integer of hex string of length 2.
					try {
					escChar =
						(char) Integer.valueOf(
						hexStr, 16).intValue();

					} catch (NumberFormatException e) {
						return "";
					}
					outStr.append(escChar);
					i++;
					break;
				} else {
					// invalid escape sequence
					return "";
				}
			default:
				outStr.append(escChar);
		} // end switch
		}
		return outStr.toString();
	}

	/** Output this header to a stream
	 * @param os stream to write the header fields
	 * @exception IOException any exception during write
	 */
	public void write(OutputStream os)
	throws IOException
	{
		String headLine = null;

		if ((hdrType == REQUEST) && (url != null)) {
			if (usingProxy) {
				if (requestType == CONNECT) {
				headLine = reqStrType[requestType] + " "
							+ url.getHost() + ":"
				+ connectPort + " " + httpVer;
			} else if (!url.getProtocol().equals("http")) {
					String filename = url.getFile();
					if (filename == null || filename.length() == 0) {
						filename = "/";
					}
					headLine = reqStrType[requestType] + " "
							+ filename
					+ " " + httpVer;
			} else {
					String urlString = url.toString();
					String filename = url.getFile();
					if ((filename == null
						|| filename.length() == 0)
						&& (url.getRef() == null)) {
						urlString = urlString.concat("/");
					}
				headLine = reqStrType[requestType] + " "
							+ urlString
					+ " " + httpVer;
			}
			} else {
				String filename = url.getFile();
				if (filename == null || filename.length() == 0) {
					filename = "/";
				}
				headLine = Strings.cat(reqStrType[requestType],
					" ", filename, " ", 
					httpVer);
			}
		} else if ((hdrType == REQUEST) && (rawRequestUrl != null)) {
			headLine = Strings.cat(reqStrType[requestType], " ", rawRequestUrl, " ", httpVer);
		} else {
			headLine = Strings.cat(httpVer, " ",
				Integer.toString(stat), " ", statMessage);
		}

		os.write ( headLine.getBytes("UTF8") );
		os.write(EOL);

		if ( JournalLogger.isLogEnabledDebugPlus( 3, 2, 38) )
			JournalLogger.logDebugPlus( 3, 2, 38, "--> " + headLine);

		int aSize = attrs.size();
		for (int i = 0; i < aSize; i++) {
			header cur = (header)attrs.elementAt(i);
			Strings.writeLow(os, cur.attr);
			os.write(':');
			os.write(' ');
			Strings.writeLow(os, cur.val);
			os.write(EOL);

			if ( JournalLogger.isLogEnabledDebugPlus( 3, 2, 38) )
				JournalLogger.logDebugPlus( 3, 2, 38, "--> " + cur.attr + ": " + cur.val);
		}
		os.write(EOL);
	}

      class header
        {
	    String attr;
	    String val;

	    header(String attrName, String value)
	    {
		this.attr = attrName;
		this.val = value;
	    }
        }
}
