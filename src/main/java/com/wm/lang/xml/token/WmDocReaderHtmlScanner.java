package com.wm.lang.xml.token;

/**
 * Finds the charset named by an HTML meta tag, either &lt;meta charset="..."&gt; or
 * &lt;meta http-equiv="Content-Type" content="text/html; charset=..."&gt;. It is fed a document
 * one char at a time.
 */
public class WmDocReaderHtmlScanner
{
	static final int MAX_TAG_LENGTH = 512;

	StringBuffer tag = new StringBuffer();
	boolean inTag;
	String result;

	public WmDocReaderHtmlScanner()
	{
	}

	/**
	 * Returns null while the answer is still open, the charset once a meta tag names one, and ""
	 * once the head is over (at &lt;/head&gt; or &lt;body&gt;) without one.
	 */
	public String process(char c)
	{
		if (result != null)
			return result;

		if (!inTag)
		{
			if (c == '<')
			{
				inTag = true;
				tag.setLength(0);
			}
		}
		else if (c == '>')
		{
			inTag = false;
			result = examineTag(tag.toString());
		}
		else if (tag.length() < MAX_TAG_LENGTH)
		{
			tag.append(c);
		}
		return result;
	}

	static String examineTag(String text)
	{
		String lower = text.toLowerCase();
		if (isTag(lower, "meta"))
		{
			int pos = lower.indexOf("charset");
			if (pos >= 0)
				return getValue(text, pos + "charset".length());
		}
		else if (isTag(lower, "body") || isTag(lower, "/head"))
		{
			return "";
		}
		return null;
	}

	static boolean isTag(String lower, String name)
	{
		return lower.startsWith(name)
			&& (lower.length() == name.length() || isDelimiter(lower.charAt(name.length())));
	}

	/**
	 * Reads the value after "charset": an optional '=', then a quoted or bare word.
	 */
	static String getValue(String text, int pos)
	{
		int length = text.length();
		while (pos < length && Character.isWhitespace(text.charAt(pos)))
			pos++;
		if (pos >= length || text.charAt(pos) != '=')
			return null;
		pos++;
		while (pos < length && (Character.isWhitespace(text.charAt(pos))
								|| text.charAt(pos) == '"' || text.charAt(pos) == '\''))
			pos++;
		int end = pos;
		while (end < length && !isDelimiter(text.charAt(end)) && text.charAt(end) != ';'
			   && text.charAt(end) != '"' && text.charAt(end) != '\'')
			end++;
		return text.substring(pos, end);
	}

	static boolean isDelimiter(char c)
	{
		return Character.isWhitespace(c) || c == '/' || c == '>';
	}
}
