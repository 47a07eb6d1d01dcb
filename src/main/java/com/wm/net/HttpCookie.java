package com.wm.net;

import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * HttpCookie holds, parses, reformats and compares cookies.
 */

public class HttpCookie implements Serializable {

	public static final String quot = "\"";
	public static final int NETSVC0010 = 10;

	// values contains all name-value cookies (including the first)
	public Hashtable values = new Hashtable() ;

	public String domain,
		comment,
		path,
		expires,
		version,
		maxage,
		secure ;

	/**
	 * Constructor.  Standard constructor takes raw httpCookie and
	 * universal resource locator, and parses cookie for the various
	 * headers.
	 */
	public HttpCookie(String cookie, URL url) {
		// The first token that has a name before "=" becomes the name/value pair. Later tokens are
		// attributes. For example, "id=42; Path=/app; Secure" gives values {id=42}, path "/app"
		// and secure "".
		int div, num = 0 ;

		// split on ';' chars
		StringTokenizer st = new StringTokenizer(cookie, ";") ;

		// loop for each token from the cookie information
		while (st.hasMoreTokens()) {
			String tname, tval ;
			String token = st.nextToken() ;

			div = token.indexOf('=') ;

			// if no equal sign present, add one as a dummy
			if (div<0) {
				// A bare flag such as "Secure" becomes "Secure=", so its field is set to "" rather
				// than left null.
				token += "=" ;
				div = token.indexOf('=') ;
			}

			// if not positively equal to zero, then handle token
			if (div>0) {
				// trim() here removes leading and trailing blanks
				tname = token.substring(0,div).trim() ;
				tval = token.substring(div+1).trim() ;
				// first cookie field is real data. Others are attributes.
				if (num++ == 0) {
					values.put(tname, tval) ;
				} else {
					// check for significant attribute fields; others are ignored
					if (tname.equalsIgnoreCase("path")) {
						this.path = tval ;
					} else if (tname.equalsIgnoreCase("version")) {
						this.version = tval ;
					} else if (tname.equalsIgnoreCase("domain")) {
						domain = tval ;
					} else if (tname.equalsIgnoreCase("expires")) {
						expires = tval ;
					} else if (tname.equalsIgnoreCase("max-age")) {
						maxage = tval ;
					} else if (tname.equalsIgnoreCase("comment")) {
						comment = tval ;
					} else if (tname.equalsIgnoreCase("secure")) {
						secure = tval ;
					}
				}
			}
		}

		// if not domain, infer that domain is that url's host
		if (domain == null && url != null) {
			domain = url.getHost() ;
		}
		// if no path, then simplest path is /
		if (path == null)
			path = "/" ;
	}

	//  format cookie-value data for sending out to server
	public String cookieString() {
		String name, val ;
		StringBuffer sb = new StringBuffer(60) ;
		int cookiesFound = 0;

		// append each name-value pair from the table
		for (Enumeration x=values.keys() ; x.hasMoreElements() ;) {
			name = (String) x.nextElement() ;
			val = (String) values.get(name) ;
			// if there's a value associated
			if (val != null && val.length()>0) {
				// move semicolon separator
				if (sb.length()>0) {
					sb.append("; ") ;
				}
				sb.append(name) ;
				sb.append("=") ;
				if (version != null) sb.append(quot) ;
				sb.append(val) ;
				if (version != null) sb.append(quot) ;

				cookiesFound++;
			} else {
				// move semicolon separator
				if (sb.length()>0) {
					sb.append("; ") ;
				}
				// An empty value is still sent, as "name=".
				sb.append(name);
				sb.append("=");
			}
		}

		// add path, if we have one to send
		if (path != null && version != null)
		{
			sb.append("; $Path=") ;
			if (version != null) sb.append(quot) ;
			sb.append(path) ;
			if (version != null) sb.append(quot) ;
		}

		// add domain, if we have one to send
		if (domain != null && version != null)
		{
			sb.append("; $Domain=") ;
			if (version != null) sb.append(quot) ;
			sb.append(domain) ;
			if (version != null) sb.append(quot) ;
		}
		return sb.toString() ;
	}

	/**
	 * Compare two cookies for equivalence.  Note that this
	 * method compares path and domain;  consequently, comparing
	 * two cookies which do not have paths nor domains associated
	 * with them will result in a match.
	 */
	public boolean match(HttpCookie check) {
		// A null domain matches only another null domain.
		boolean match = true ;
		// does the domain match?
		if (check.domain == null ? this.domain != null : !check.domain.equals(this.domain))
			match = false ;

		// if request path exists, does the path match
		if (check.path != null && !check.path.equals(this.path))
			match = false ;

		return match ;
	}

	/**
	 * Check a cookie for match with a URL.  Appropriate for
	 * sending out negotiated cookie again.
	 *
	 * @return 'true' indicates that domain name and path name
	 *  match the URL specified
	 */
	public boolean match(URL url) {
		if (path==null || domain==null)
			return false ;
		String host = url.getHost() ;
		String file = url.getFile() ;
		// does the path match?
		if (file.indexOf(this.path) == 0) {
			// path match;  but domain must match too
			int loc = host.indexOf(this.domain) ;
			if (loc<0) return false ;
			// hostname must end in domain
			if ((loc+domain.length()) == host.length())
				return true ;
		}
		return false ;
	}

	/**
	 * Format the cookie as name=value, followed by path and domain info
	 */
	public String toString() {
		return Strings.cat(cookieString(),
				"; path=", path, "; domain=", domain
		) ;
	}

	/**
	 * Combine the values in the specified cookie with this one by
	 * replacing the name-value pairs from the specified cookie.
	 */
	public synchronized boolean updateFrom(HttpCookie match) {

		// if the request indicates a deleted cookie, signal so
		if (match.maxage != null && match.maxage.equals("0"))
			return false ;

		// Path and domain are not copied, because they identify the cookie being updated.
		this.expires = match.expires ;
		this.comment = match.comment ;
		this.maxage = match.maxage ;
		this.secure = match.secure ;

		// cookie values are left out of the log
		JournalLogger.logDebugPlus(6,  NETSVC0010, 64,
				"path=" + match.path + "; domain=" + match.domain); 

		String name, val ;
		for (Enumeration x=match.values.keys() ; x.hasMoreElements() ;) {
			name = (String) x.nextElement() ;
			val = (String) match.values.get(name) ;
			// only non-null values are copied
			if (val != null) {
				values.put(name, val) ;
			}
		}
		return true ;
	}
}
