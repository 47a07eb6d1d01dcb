package com.wm.net;

import com.wm.util.StringMatcher;

import java.net.URL;
import java.util.StringTokenizer;

/**
 * Redirector table entry. Specifies URL and the local (physical) path to
 * which something else was mapped. Also remembers virtual and physical paths
 * and other redirection data from the last HTTP request if it was matched
 * to this entry.
 */
public class HttpRedir
{
	StringMatcher matcher;
	String matchPrefix;
	String mappedPrefix;
				// data from last match - not MT safe:
	boolean usesWildcard;
	String protocol;
	String host;
	String port;
	String virtualPath;
	String physicalPath;
	String pathInfo;
	String pathTranslated;
	String queryString;

public HttpRedir(String url, String prefix)
{
	mappedPrefix = prefix;
	if (url.indexOf("http://") < 0) {
		url = new StringBuffer("http://").append(url).toString();
	}
	matcher = new StringMatcher(url);
	// strip host and compute matchPrefix
	int start = url.indexOf("/", 7);
	if (start < 0) {
		start = 7;
	}
	int end = url.indexOf("*");
	if (end < 0) {
		usesWildcard = false;
		matchPrefix = url.substring(start);
	}
	else {
		usesWildcard = true;
		end = url.lastIndexOf("/") + 1;
		matchPrefix = url.substring(start, end);
	}
}
/**
 * Match URL against this redirection rule. 
 * Setup fields to hold URL components and other request data for later reference.
 */
public boolean match(URL url)
{
	// Fields are overwritten only after the URL matches; a rejected ".." path returns false with
	// the fields partly updated.
	if (!matcher.match(url.toString())) {
		return false;
	}
	protocol = url.getProtocol();
	host = url.getHost();
	int tmpPort = url.getPort();
	if (tmpPort == -1) {
		// no port in URL: use the HTTP default port
		port = "80";
	}
	else {
		port = Integer.toString(tmpPort);
	}
	String filePart = url.getFile();
	// separate query string from file
	int qpos = filePart.indexOf("?");
	if (qpos < 0) {
		virtualPath = filePart;
		queryString = "";
	}
	else {
		virtualPath = filePart.substring(0, qpos);
		queryString = filePart.substring(qpos + 1);
	}
	if (usesWildcard) {
		// find path info
		qpos = virtualPath.indexOf("/", matchPrefix.length());
		if (qpos >= 0) {
			pathInfo = virtualPath.substring(qpos);
			virtualPath = virtualPath.substring(0, qpos);
			// map path info to directory
			qpos = mappedPrefix.lastIndexOf("/");
			String root;
			if (qpos < 0) {
				root = mappedPrefix;
			}
			else {
				root = mappedPrefix.substring(0, qpos);
			}
			pathInfo = EncodeURL.decode(pathInfo);
			if (hasParentSegment(pathInfo)) {
				// Checked after decoding so a percent-encoded ".." is caught, and pathTranslated
				// is built from the decoded text.
				return false;
			}
			pathTranslated = new StringBuffer(root).append(pathInfo).toString();
		}
		else {
			pathInfo = "";
			pathTranslated = "";
		}
		String fname = virtualPath.substring(matchPrefix.length());
		// Both the raw and the decoded name are checked, so ".." written literally or
		// percent-encoded rejects the match; physicalPath uses the raw name.
		if (hasParentSegment(fname) || hasParentSegment(EncodeURL.decode(fname))) {
			return false;
		}
		physicalPath = new StringBuffer(String.valueOf(mappedPrefix)).append(fname).toString();
	}
	else {
		// filename - no proper path info
		physicalPath = mappedPrefix;
		pathInfo = "";
		pathTranslated = "";
	}
	return true;
}
/**
 * Tell whether a relative path contains a ".." segment that would lead
 * out of the directory it is appended to.
 */
private static boolean hasParentSegment(String path)
{
	// Slash and backslash both separate segments and whitespace is trimmed, so " .. " also counts.
	StringTokenizer st = new StringTokenizer(path, "/\\");
	while (st.hasMoreTokens()) {
		if (st.nextToken().trim().equals("..")) {
			return true;
		}
	}
	return false;
}
}
