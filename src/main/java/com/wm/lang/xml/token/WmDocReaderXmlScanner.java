package com.wm.lang.xml.token;

/**
 * Finds the encoding named by an XML declaration. It is fed a document one char at a time.
 */
public class WmDocReaderXmlScanner
{
	static final String DECL_START = "<?xml";
	static final int MAX_DECL_LENGTH = 1024;

	StringBuffer decl = new StringBuffer();
	String result;

	public WmDocReaderXmlScanner()
	{
	}

	/**
	 * Returns null while the answer is still open, the declared encoding once the declaration
	 * has been read, and "" when the document has no declaration or it names no encoding.
	 */
	public String process(char c)
	{
		if (result != null)
			return result;

		// a byte-order mark or white space before the declaration is passed over
		if (decl.length() == 0 && (c == '\uFEFF' || isSpace(c)))
			return null;

		decl.append(c);
		int length = decl.length();

		if (length <= DECL_START.length())
		{
			if (DECL_START.charAt(length - 1) != c)
				result = "";
		}
		else if (length == DECL_START.length() + 1)
		{
			// "<?xml-stylesheet" and the like are other processing instructions
			if (!isSpace(c))
				result = "";
		}
		else if (c == '>' && decl.charAt(length - 2) == '?')
		{
			result = getEncoding(decl.toString());
		}
		else if (length > MAX_DECL_LENGTH)
		{
			result = "";
		}
		return result;
	}

	/**
	 * Returns the value of the encoding pseudo-attribute in the declaration, or "".
	 */
	static String getEncoding(String decl)
	{
		int pos = decl.indexOf("encoding");
		if (pos < 0)
			return "";
		pos += "encoding".length();

		int length = decl.length();
		while (pos < length && isSpace(decl.charAt(pos)))
			pos++;
		if (pos >= length || decl.charAt(pos) != '=')
			return "";
		pos++;
		while (pos < length && isSpace(decl.charAt(pos)))
			pos++;
		if (pos >= length)
			return "";

		char quote = decl.charAt(pos);
		if (quote != '"' && quote != '\'')
			return "";
		int end = decl.indexOf(quote, pos + 1);
		if (end < 0)
			return "";
		return decl.substring(pos + 1, end).trim();
	}

	static boolean isSpace(char c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}
}
