package com.wm.lang.schema.datatypev2;

import java.math.BigDecimal;

public class DTUtil implements Errors 
{
	
	static final int WHITE_SPACE_PRESERVE_INT = 3;
	static final int WHITE_SPACE_REPLACE_INT  = 2;
	static final int WHITE_SPACE_COLLAPSE_INT = 1;

	/** <p>replaces all Tab, Line Feed, and Carriage Return characters with #x20</p>
	* and <br>removes leading and trailing space, and all sequences of spaces are collapsed to a single space.</br>
	*<br><b>Steps to collapse a string:<b></br>
	* <p><b>Call</b> replace()
	*<b> Loop</b> through the characters from left to right, deleting every space
	* which immediately follows a space, then trim
	*<b>then</b>return</p>
	*<b>Preconditions:</b> given a string</br>
	*@param s
	*@return String
	*/
	public static String collapse(String s) 
	{		
		String cs = replace(s);
		int length = cs.length();
		StringBuffer sb = new StringBuffer(length);
		char ch = 0, prevCh;		
		boolean prevWasSpace = false;
		boolean valueChanged = false;
		for (int i = 0; i < length; i++)
		{
			prevCh = ch;
			ch = cs.charAt(i);
			switch (ch)
			{
				case ' ':
				{
					if (!prevWasSpace)
					{
						prevWasSpace = true;
						sb.append(' ');
						valueChanged = true;
					}
					break;
				}
				default:
				{
					prevWasSpace = false;
					sb.append(ch);
				}
			}
		}
		// The rebuilt buffer is trimmed only when at least one space remained after replace(); a
		// string with no spaces comes back as the same instance replace() returned. For example "
		// a  b " becomes "a b".
		return valueChanged	? sb.toString().trim() : cs;
		
	}

	/**
	 *Return the number of digits defined
	 */
	public static int getDigitCount(BigDecimal bd)
	{
		// Counts every digit, then drops zeros that trail the decimal point. For example "12.300"
		// has 5 digits and 2 trailing zeros after the point, giving 3; "100" gives 3 because zeros
		// before the point count. Null gives -1.
		if (bd == null) { return -1; }
		String s = bd.toPlainString();
		boolean afterPoint = false;
		int digits = 0, iz = 0;
		int size = s.length();
		char c; 
		for (int i = 0; i < size; i++)
		{
			c = s.charAt(i);
			if (Character.isDigit(c))
			{
				digits++;
				if (afterPoint)
				{
					if (c == '0')
					{
						iz++;
					}
					else
					{
						iz = 0;	
					}					
				}
			}
			else
			{
				if (c == '.')
				{
					afterPoint = true;
				}	
			}
		}
		return (digits - iz); 
	}

	/**
	 * wsType 2 replaces and 1 collapses; 3 (preserve) and any other value return s unchanged. Null
	 * in gives null.
	 */
	public static String handleWhiteSpace(String s, int wsType)
	{
		if (s == null) { return null; }
		String hs = null;
		if (wsType == WHITE_SPACE_REPLACE_INT)
		{
			hs = replace(s);
		}
		else
		 if (wsType == WHITE_SPACE_COLLAPSE_INT)
		 {
		 	hs = collapse(s);
		 }
		 else { hs = s; } 
		return hs;
	}

	/**
	 * Values outside int range fail parseInt and give false, as do null and non-numeric text; zero
	 * gives true.
	 */
	public static boolean isNonNegInteger(String lexRep)
	{
		boolean b = true;
		try
		{
			int i = Integer.parseInt(lexRep);
			if (i < 0) { b = false; }
		}
		catch (Exception e)	
		{
			b = false;						
		} 
		return b;
	}

	public static boolean isPosInteger(String lexRep)
	{
		boolean b = true;
		try
		{
			int i = Integer.parseInt(lexRep);
			if (i <= 0) { b = false; }
		}
		catch (Exception e)	
		{
			b = false;						
		} 
		return b;
	}

	/** Replaces all Tab, Line Feed, and Carriage Return characters with #x20
	* and return the resulting String	*@param s 
	*@return String
	*/
	public static String replace(String s){
		if (s == null){return null;}
		int length = s.length();
		char[] ca = new char[length];
		s.getChars(0, length, ca, 0);
		char ch;
		boolean valueChanged = false;
		for (int i = 0; i < ca.length; i++) {
			ch = ca[i];
			switch (ch){
				case '\t':
				case '\n':
				case '\r':
				{
					ca[i] = ' ';
					valueChanged = true;
				}
			}
		}
		// The same instance is returned when no tab, line feed or carriage return was found.
		return valueChanged ? new String(ca) : s;
	}

	/** <p>replaces all Tab, Line Feed, and Carriage Return characters with #x20</p>
	* <br>and removes all spaces.</br>
	*<br><b>Steps to squeeze a string:<b></br>
	* <p><b>Call</b> replace()
	*<b> Loop</b> through the characters from left to right, deleting every space
	*<b>then</b>return</p>
	*<b>Preconditions:</b> given a string</br>
	*@param s
	*@return String
	*/
	public static String squeeze(String s)
	{
		String cs = replace(s);
		int length = cs.length();
		StringBuffer sb = new StringBuffer(length);
		char ch = 0;
		for (int i = 0; i < length; i++)
		{
			ch = cs.charAt(i);
			switch (ch)
			{
				case ' ':
				{ break; }
				default:
				{
					sb.append(ch);
				}
			}
		}		
		return sb.toString().trim();	
	}

}
