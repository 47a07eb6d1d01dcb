/*
 * String helpers for building XML text: attribute assignments with escaped values, indentation and
 * shortened summaries.
 */
package com.wm.lang.xml.token;

public final class XmlMaker
{
	final static String indentation = "                                                                ";
	final static int spacesPerTab = 2;
	final static int maxSummaryLength = 120;


    public static String quote(String name, String val) {
        return quote(" ",name, val);
    }


    /**
     * Gives prefix, then name="escaped value", or an empty string when val is null.
     */
    public static String quote(String prefix, String name, String val) {
	if (val != null) {
	    StringBuffer sb = new StringBuffer();

	    sb.append(prefix);
	    sb.append(name);
	    sb.append("=\"");
	    sb.append(EntityTable.getXmlString(val, true));
	    sb.append("\"");
	    return sb.toString();
        }

	return "";
    }

	/**
	 * Longer strings keep 61 leading and 60 trailing characters around "...", so 200 characters
	 * shrink to 124.
	 */
	public static String summarize(String in)
	{
		if (in.length() <= maxSummaryLength)
		{
			return in;
		}
		
		int sideLength = maxSummaryLength / 2;
		StringBuffer sb = new StringBuffer();

		sb.append(in.substring(0, sideLength + 1));
		sb.append("...");
		sb.append(in.substring(in.length() - sideLength));

		return sb.toString();
	}


	/**
	 * Two spaces per level; a level beyond the length of the indentation string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String tab(int level)
	{
		return indentation.substring(0, level * spacesPerTab);
	}

}
