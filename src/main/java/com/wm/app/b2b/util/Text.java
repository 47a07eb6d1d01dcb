package com.wm.app.b2b.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Vector;

/**
 * A set of utility methods for manipulating text.
 *
 */
public class Text {

	/**
	 * Output lines always end with this platform separator, whatever the input used.
	 */
	static final String nl = System.getProperty("line.separator");

	//
	// Computes the beginning white-space that is shared by a string
	// 's' and the line 'prev'.  If it fails it returns an empty
	// string.
	// 

	static String calcBeginWhite(String s, String prev) {

		// no line or empty line
		if (prev == null || prev.length() == 0)
			return s;

		// line starts with the string
		if (s != null && prev.indexOf(s) == 0)
			return s;

		// compute white-space in line
		String lws = null;
		// Blank prev was handled above, so lws stays null only when prev is all white-space.
		for (int i=0; i < prev.length(); i++) {
			if (!Character.isWhitespace(prev.charAt(i))) {
				lws = prev.substring(0,i);
				break;
			}
		}

		// if no common string or the common string doesn't start the
		// string, then there is no common beginning string.
		if (s != null && 
		    (lws == null || !s.startsWith(lws)))
			return "";

		// The shared prefix shrinks to this line's leading white-space. An all-white-space line
		// with a prior prefix gives "".
		return lws;
	}


	/**
	 * Computes the number of initial space characters in a line.
	 * 
	 * @param pad The minimum probable amount of space.
	 * @param line The line.
	 * @return pad or number of initial space characters in line
	 * whichever is smaller.
	 */
	static int calcWhiteSpace(int pad, String line) {
		// All-white-space and empty lines leave pad unchanged. With pad 5, "  x" gives 2.
		int lpad = pad;
		for (int i=0; i < line.length(); i++) {
			if (!Character.isWhitespace(line.charAt(i))) {
				lpad = i;
				break;
			}
		}
		return Math.min(pad, lpad);
	}

	/**
	 * Essentially a multi-line append where each line of the body
	 * is prepended with two tabs ('\t','\t'), unless every line is
	 * already indented.
	 *
	 * @param body The body of text.
	 */
	public static String indent(String body) {
		return indent(body, "\t\t");
	}

	/**
	 * Essentially a multi-line append where each line of the body
	 * is prepended with the prefix, unless every line is already
	 * indented.
	 *
	 * @param body The body of text.
	 * @param prefix The prefix for each line.
	 */
	public static String indent(String body, String prefix) {
		try {
			BufferedReader in;
			Vector tmp;
			String line;
			// The body length is an upper bound for any line's indentation.
			int plen = body.length();

			// compute the smallest amount of beginning white-space
			in = new BufferedReader(new StringReader(body));
			tmp = new Vector(1);
			while ((line = in.readLine()) != null) {
				plen = calcWhiteSpace(plen, line);
				tmp.addElement(line);
			}

			// append lines
			StringBuffer sb = new StringBuffer();
			int tSize = tmp.size();
			// Prefix is added only if some non-blank line starts in column 0; otherwise lines are
			// only re-terminated. An empty body gives "".
			if (plen <= 0) {
				for (int i = 0; i < tSize; i++) {
					sb.append(prefix + tmp.elementAt(i) + nl);
				}
			}
			else {
				for (int i = 0; i < tSize; i++) {
					sb.append(tmp.elementAt(i) + nl);
				}
			}
			return sb.toString();
		} 

		catch (Exception e) {
			// Reached for a null body, which is returned as is.
			return body;
		}
	}

	// main
	public static void main(String[] args) {

		// create unindented and indented text
		String utext = "this is not indented" + nl
			+ "also not indented" + nl
			+ "" + nl
			+ "\tone last line" + nl;
		String itext = "\t\tthis is indented" + nl
			+ "\t\talso indented" + nl
			+ "" + nl
			+ "\t\t\tone last line" + nl;

		System.err.println(unindent(itext));
		System.err.println(indent(utext));

	} // main(String[]) 


	/**
	 * Removes the beginning white-space shared by the lines of the
	 * text, preserving their relative indentation.
	 *
	 * @param body The text to "un-indent".
	 */
	public static String unindent(String body) {
		try {
			BufferedReader in;
			Vector tmp;
			String line;
			String ws = null;

			// strip longest beginning common white-space
			in = new BufferedReader(new StringReader(body));
			tmp = new Vector(1);
			while ((line = in.readLine()) != null) {
				// Empty lines keep the running prefix, and the first non-empty line sets it.
				ws = calcBeginWhite(ws, line);
				tmp.addElement(line);
			}

			// append lines
			int wslen = ws != null ? ws.length() : 0;
			StringBuffer method = new StringBuffer();
			int tSize = tmp.size();
			for (int i = 0; i < tSize; i++) { 
				line = (String)tmp.elementAt(i);
				// Lines shorter than the prefix, such as empty ones, are kept whole.
				if (line.length() >= wslen)
					method.append(((String)tmp.elementAt(i)).substring(wslen) + nl);
				else
					method.append(line + nl);
			}
			return method.toString();
		} 

		catch (Exception e) {
			return body;
		}

	}
}
