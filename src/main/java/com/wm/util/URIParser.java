package com.wm.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class provides a set of static utility methods to convert the various
 * forms of URI specification (absolute and relative) to an absolute form,
 * suitable for subsequent parse and other operations.
 * 
 * 
 */
public class URIParser {

	// strings
	private static final String PARENT_AXIS = "..";
	// ints
	private static final int PARENT_AXIS_LEXICAL_REP_LENGTH = PARENT_AXIS
			.length()
			+ File.separator.length();

	/*
	 * Resolves relativeURI against baseURI, which must be a URL with a scheme
	 * and host. Each leading parent axis ("../") of the relative path removes
	 * one segment from the directory of the base path. A relative path that
	 * begins with '/' replaces the base path.
	 * 
	 * The (trimmed) relativeURI is returned unchanged if either argument is
	 * null, relativeURI is empty, begins with '#' or a known scheme, or if
	 * baseURI is not a URL.
	 */
	public static final String abs(String baseURI, String relativeURI) {
		if (baseURI == null || relativeURI == null
				|| relativeURI.length() == 0)
			return relativeURI;
		// trim whitespace
		relativeURI = relativeURI.trim();
		String lowerCaseAliasRelativeURI = relativeURI.toLowerCase();
		if (lowerCaseAliasRelativeURI.startsWith("#")
				|| lowerCaseAliasRelativeURI.startsWith("http://")
				|| lowerCaseAliasRelativeURI.startsWith("https://")
				|| lowerCaseAliasRelativeURI.startsWith("mailto:")
				|| lowerCaseAliasRelativeURI.startsWith("javascript:")
				|| lowerCaseAliasRelativeURI.startsWith("telnet:")
				|| lowerCaseAliasRelativeURI.startsWith("nntp:")
				|| lowerCaseAliasRelativeURI.startsWith("news:")
				|| lowerCaseAliasRelativeURI.startsWith("file:")
				|| lowerCaseAliasRelativeURI.startsWith("gopher:")
				|| lowerCaseAliasRelativeURI.startsWith("ftp:"))
			// nothing to do
			return relativeURI;
		String netLoc; // authority
		String portPart; // port (part of authority)
		String scheme;
		String qualifier; // directory part of the base path
		try {
			URL url = new URL(baseURI);
			netLoc = url.getHost();
			int port = url.getPort();
			// getPort is -1 when the base has no explicit port, so no ":port" is written.
			portPart = (port >= 0) ? ":".concat(String.valueOf(port)) : "";
			scheme = url.getProtocol();
			qualifier = url.getFile();
			// Keeps the base directory: "/a/b/c.html" gives "/a/b". A file directly under the
			// root, or no path, gives "".
			int lastSeparatorAbsoluteResource = qualifier.lastIndexOf("/");
			if (lastSeparatorAbsoluteResource > 0)
				qualifier = qualifier.substring(0,
						lastSeparatorAbsoluteResource);
			else
				qualifier = "";
		} catch (Exception me) {
			// baseURI was not a scheme with host specified
			return relativeURI;
		}
		String url_path;
		try {
			// This parse only succeeds for a scheme with a URL handler that is not in the list
			// above. That scheme then replaces the base scheme in the result.
			URL new_url = new URL(relativeURI);
			scheme = new_url.getProtocol();
			// no authority - the scheme is followed by a colon ':'
			// immediately followed by a path that does not begin with the
			// character '/'
			int locationColonSeparator = relativeURI.indexOf(":");
			// Opaque form "scheme:path": the path is everything after the first colon.
			if (relativeURI.length() > locationColonSeparator
					&& relativeURI.substring(0, locationColonSeparator).equals(
							scheme)
					&& relativeURI.charAt(locationColonSeparator + 1) != '/')
				url_path = relativeURI.substring(locationColonSeparator + 1);
			else
				url_path = new_url.getFile();
		} catch (Exception mue) {
			// no qualifier for host or scheme
			url_path = relativeURI;
		}
		StringBuffer new_url = new StringBuffer();
		// assume that the relativePath is in addition to the base URI
		new_url.append(scheme);
		new_url.append("://");
		new_url.append(netLoc);
		new_url.append(portPart);
		if (url_path.length() != 0 && url_path.charAt(0) != '/') {
			// compute number of parent axes
			int axesCount = computeSteps(url_path);
			if (axesCount > 0) {
				// found parent axes
				// reduce the url_path by the number of parent axes
				url_path = removeParentAxes(url_path, axesCount);
				// reduce the qualifier by the number of parent axes
				qualifier = removeSegments(qualifier, axesCount);
			}
			new_url.append(qualifier);
			new_url.append('/');
		}
		new_url.append(url_path);
		return new_url.toString();
	}

	/*
	 * Like abs, but a base that is not a URL is treated as a file system
	 * path and resolved with the platform file separator.
	 */
	public static final String abs2(String absoluteURI, String relativeURI) {
		if (absoluteURI == null || relativeURI == null)
			return relativeURI;
		// A base that parses as a URL goes through abs; only the parse outcome is used.
		if (absoluteURI != null && absoluteURI.length() > 0) {
			try {
				URL url = new URL(absoluteURI);
				return abs(absoluteURI, relativeURI);
			} catch (MalformedURLException me) {
				// A relative value with a colon is returned unchanged, so "C:\x" or "urn:x" is not
				// joined to the base.
				if (relativeURI.indexOf(':') < 0) {
					// compute number of parent axes
					int axesCount = computeSteps(relativeURI);
					String newURI = relativeURI;
					if (axesCount > 0) {
						newURI = removeParentAxes(newURI, axesCount); // removes
																		// the
																		// parent
																		// axes
						newURI = normalize(newURI);
					}
					// replace keeps string length, so an index found in the normalized copy is
					// valid in absoluteURI. Example (separator '/'): "/a/b/c.txt" with "../d.txt"
					// gives index 2 and "/a/d.txt".
					int lastSeparatorAbsoluteResource = locate(absoluteURI,
							axesCount);
					if (lastSeparatorAbsoluteResource != -1) {
						StringBuffer new_url = new StringBuffer();
						new_url
								.append(absoluteURI
										.substring(
												0,
												lastSeparatorAbsoluteResource
														+ File.separator
																.length()));
						if (newURI != null)
							new_url.append(newURI);
						return new_url.toString();
					} else
						return newURI;
				}
			}
		}
		// just use the relativeURI - on the assumption that this must
		// already be in absolute form!!!
		return relativeURI;
	}

	private static final int computeSteps(String aURI) {
		String relativePath = aURI;
		int axesCount = 0;
		// Each ".." plus the one character after it counts as a step, so "../" and "..\" both
		// count.
		while (relativePath.startsWith(PARENT_AXIS)) {
			// ..\, ../, etc.
			relativePath = relativePath.substring(Math.min(
					PARENT_AXIS_LEXICAL_REP_LENGTH, relativePath.length()));
			++axesCount;
		}
		return axesCount;
	}

	private static final int locate(String anURI, int axesCount) {
		String auxFile = normalize(anURI);
		// Each parent step backs up one more separator. Running out of separators gives -1, and
		// abs2 then returns the relative part alone.
		int lastSeparatorAbsoluteResource = auxFile.lastIndexOf(File.separator);
		while (lastSeparatorAbsoluteResource > -1 && axesCount > 0) {
			lastSeparatorAbsoluteResource = auxFile.lastIndexOf(File.separator,
					lastSeparatorAbsoluteResource - File.separator.length());
			--axesCount;
		}
		return lastSeparatorAbsoluteResource;
	}

	public static void main(String args[]) {
	}

	private static final String normalize(String aURI) {
		String aliasURI = aURI;
		// Converts separators to the platform's, so mixed input can be searched with
		// File.separator.
		if (aliasURI.indexOf('/') != -1 && File.separator.equals("\\"))
			aliasURI = aliasURI.replace('/', '\\');
		if (aliasURI.indexOf('\\') != -1 && File.separator.equals("/"))
			aliasURI = aliasURI.replace('\\', '/');
		return aliasURI;
	}

	private static final String removeParentAxes(String relativePath,
			int axesCount) {
		return relativePath.substring(Math.min(axesCount
				* PARENT_AXIS_LEXICAL_REP_LENGTH, relativePath.length())); // removes the parent axes
	}

	private static final String removeSegments(String qualifier, int axesCount) {
		int lastSeparatorAbsoluteResource = qualifier.length() - 1;
		while (lastSeparatorAbsoluteResource > -1 && axesCount > 0) {
			lastSeparatorAbsoluteResource = qualifier.lastIndexOf('/',
					lastSeparatorAbsoluteResource - File.separator.length());
			--axesCount;
		}
		// the base cannot be navigated beyond its root
		if (lastSeparatorAbsoluteResource < 0)
			return "";
		return qualifier.substring(0, lastSeparatorAbsoluteResource);
	}
}
