package com.wm.g11n.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 *  This utility class facilitates creating/writing Java's list resource bundles. 
 *  Currently, this class supports the most common java.lang.* objects 
 *  and java.awt.* objects (such as Integer, Long, Float, Color, Font).
 *  
 */
public class wmResourceBundleWriter
{
	/*
	 * Member fields
	 */
	/**
	 *  The current locale
	 */
	private String mLocale = null;

	/**
	 *  The current package/directory
	 */
	private String mPackage = null;

	/**
	 *  The current base name
	 */
	private String mBaseName = null;

	/**
	 *  The write directory name
	 */
	private String mWDname = null;

	/*
	 * Member tables
	 */
	/**
	 * String table
	 */	
	private Hashtable strTable = new Hashtable();

	/**
	 * Font table
	 */		
	private Hashtable fontTable = new Hashtable();

	/**
	 * Dimension table
	 */		
	private Hashtable dimTable = new Hashtable();

	/**
	 * int table (Integer)
	 */		
	private Hashtable intTable = new Hashtable();

	/**
	 * long table (Long)
	 */	
	private Hashtable longTable = new Hashtable();

	/**
	 * double table (Double)
	 */		
	private Hashtable doubleTable = new Hashtable();

	/**
	 * float table (Float)
	 */		
	private Hashtable floatTable = new Hashtable();

	/**
	 * Color table
	 */		
	private Hashtable colTable = new Hashtable();

	/**
	 * Insets table
	 */		
	private Hashtable insetsTable = new Hashtable();

	/**
	 * Rectangle table
	 */		
	private Hashtable recTable = new Hashtable();


	/**
	 * Constructor
	 * 
	 * @param		 basename java basename
	 */
	public wmResourceBundleWriter(String basename)
	{
		// The base name becomes both the file name and the generated class name, so it must be a
		// legal Java identifier.
		mBaseName = basename;
	}

	/**
	 * Constructor
	 * 
	 * @param		 basename java basename
	 * @param		 locale locale
	 * 
	 */
	public wmResourceBundleWriter(String basename, String locale)
	{
		mBaseName = basename;
		mLocale = locale;
	}

	/**
	 * Constructor
	 * @param		 pkgname java package name
	 * @param		 basename java basename
	 * @param		 locale locale
	 * 
	 */
	public wmResourceBundleWriter(String pkgname, String basename, String locale)
	{
		mPackage = pkgname;
		mBaseName = basename;
		mLocale = locale;
	}
	
	/**
	 *	Add the specified Color object to the bundle
	 * @param	key resource id   
	 * @param	c Color object
	 * 
	 */
	public void addColor(String key, Color c)
	{
		colTable.put(key, c);
	}
	
	/**
	 *	Add the specified Dimension object to the bundle
	 * @param	key resource id   
	 * @param	dim Dimension object
	 * 
	 */
	public void addDimension(String key, Dimension dim)
	{
		dimTable.put(key, dim);
	}

	/**
	 *	Add the specified Double object to the bundle
	 * @param	key resource id   
	 * @param	val Double object
	 * 
	 */
	public void addDouble(String key, Double val)
	{
		doubleTable.put(key, val);
	}
	
	/**
	 *	Add the specified Float object to the bundle
	 * @param	key resource id   
	 * @param	val Float object
	 * 
	 */
	public void addFloat(String key, Float val)
	{
		floatTable.put(key, val);
	}
	
	/**
	 *	Add the specified Font object to the bundle
	 * @param	key resource id   
	 * @param	font Font object
	 * 
	 */
	public void addFont(String key, Font font)
	{
		fontTable.put(key, font);
	}
	
	/**
	 *	Add the specified Insets object to the bundle
	 * @param	key resource id   
	 * @param	insets Insets object
	 * 
	 */
	public void addInsets(String key, Insets insets)
	{
		insetsTable.put(key, insets);
	}
	
	/**
	 *	Add the specified Integer object to the bundle
	 * @param	key resource id   
	 * @param	i Integer object
	 * 
	 */
	public void addInteger(String key, Integer i)
	{
		intTable.put(key, i);
	}
	
	/**
	 *	Add the specified Long object to the bundle
	 * @param	key resource id   
	 * @param	l Long object
	 * 
	 */
	public void addLong(String key, Long l)
	{
		longTable.put(key, l);
	}
	
	/**
	 *	Add the specified String to the bundle which will be written 
	 * @param	key resource id   
	 * @param	strval String value
	 * 
	 */
	public void addString(String key, String strval)
	{
		// Hashtable rejects null, so a null key or value throws NullPointerException. Adding an
		// existing key replaces its earlier value in the same table.
		strTable.put(key, strval);
	}

	/**
	 * Converts the specified string to the effective ASCII text
	 * @param exStr string to be converted
	 * 
	 * @return	ASCII text
	 */
	private String cvt2ascii(String exStr)
	{
		StringBuffer ascStr = new StringBuffer();
		char chs[] = exStr.toCharArray();
		String tmpStr = null;

		for (int i = 0; i < chs.length; i++)
		{
			if (chs[i] >= 0x80)
			{
				tmpStr = Integer.toHexString(chs[i]);
				while (tmpStr.length() < 4)
				{
					tmpStr = new StringBuffer("0").append(tmpStr).toString();
				}
				ascStr.append(new StringBuffer("\\u").append(tmpStr.toUpperCase()).toString());
			}				
			else if (chs[i] == '"' || chs[i] == '\\')
			{
				ascStr.append('\\').append(chs[i]);
			}
			else if (chs[i] == '\n')
			{
				ascStr.append("\\n");
			}
			else if (chs[i] == '\r')
			{
				ascStr.append("\\r");
			}
			else
			{
				ascStr.append(chs[i]);
			}
				
		}

		return ascStr.toString();
	}


	
	/**
	 * Public setter method for locale.                    
	 * @param		 locale locale to be set   
	 * 
	 */
	public void setLocale(String locale)
	{
		mLocale = locale;
	} 

	/**
	 * Public setter method for Package name.                    
	 * @param		 pkgname package name to be set   
	 * 
	 */
	public void setPackage(String pkgname)
	{
		mPackage = pkgname;
	} 
	
	/**
	 * Public setter method for directory.                    
	 * @param		 path path to be set   
	 * 
	 */
	public void setPath(String path)
	{
		// The path is the root directory; a package set with setPackage is appended below it.
		mWDname = path;
	} 
	
	/**
	* Writes the Java source file
	*
	* @exception 		IOException					
	*/
	public void write() 
		throws IOException
	{
		String wd = null;
		if (mWDname != null) // set write directory
		{
			if (mPackage != null) // if package is set, append to the original path
			{
				// The package name becomes nested directories under the given path. For example,
				// "out" with "com.a.b" gives "out/com/a/b".
				wd = new StringBuffer(mWDname).append("/").append(mPackage.replace('.', '/')).toString();
			}
			else // just the given directory
			{
				wd = new StringBuffer(mWDname).append("/").toString();
			}
		}
		else // set to the default
		{
			if (mPackage != null) // if packaged is set, make directories as needed
			{
				// With no path set, the directory is relative to the current working directory.
				wd = mPackage.replace('.', '/');
			}
			else
			{
				wd = ".";
			}

		}
			
		File fobj = new File(wd);
		if (!fobj.exists())
		{
			// The result of mkdirs is not checked. If the directory cannot be made, the
			// FileOutputStream in writeBundle throws instead.
			fobj.mkdirs();
		}

		String filename = null;
		if (mLocale != null && !mLocale.equals(""))
		{
			// For example, base name "Msgs" with locale "de_DE" gives "Msgs_de_DE.java". A null
			// base name is written as the text "null". An empty locale is treated like no locale
			// at all.
			filename = new StringBuffer(String.valueOf(mBaseName)).append("_").append(mLocale).append(".java").toString();
		}
		else
		{
			filename = new StringBuffer(String.valueOf(mBaseName)).append(".java").toString();
		}
		
		// Write the source for the original locale 
		writeBundle(wd, filename);

		// automatically write the language-level resource bundle for this locale.
		if (mLocale != null && mLocale.length() == 5 && mLocale.charAt(2) == '_')
		{
			// write the bundle for the language part of the locale
			writeBundle(wd, new StringBuffer(String.valueOf(mBaseName)).append("_").append(mLocale.substring(0, 2)).append(".java").toString());
		}
	}

	/**
	* Writes Java resource bundle source file.
	* 
	*/
	private void writeBundle(String wd, String fname)
		throws IOException
	{
		FileOutputStream fos = new FileOutputStream(new StringBuffer(wd).append("/").append(fname).toString());
		OutputStreamWriter osw = new OutputStreamWriter(fos);
		Writer out = new BufferedWriter(osw);

		// The header must come first, and the footer must come after all sections. Each row ends
		// with a trailing comma, which Java array initializers accept.
		writeHeader(out, fname);

		if (!strTable.isEmpty())
		{
			writeString(out);
		}

		if (!fontTable.isEmpty())
		{
			writeFont(out);
		}
		
		if (!dimTable.isEmpty())
		{
			writeDimension(out);
		}
		
		if (!intTable.isEmpty())
		{
			writeInteger(out);
		}
		
		if (!longTable.isEmpty())
		{
			writeLong(out);
		}
		
		if (!floatTable.isEmpty())
		{
			writeFloat(out);
		}
		
		if (!doubleTable.isEmpty())
		{
			writeDouble(out);
		}
		
		if (!colTable.isEmpty())
		{
			writeColor(out);
		}
		
		if (!insetsTable.isEmpty())
		{
			writeInsets(out);
		}
					
		writeFooter(out);

		// Closing the BufferedWriter also closes the writers and stream under it.
		out.flush();
		out.close();
		osw.close();
	}									
	
	/**
	* Writes out the body of Color object(s) into the file.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeColor(Writer out)
		throws IOException
	{
		// Hashtable key order is not insertion order, so rows within a section come out in no
		// fixed order. The bundle looks entries up by key, not by position.
		Iterator itr = colTable.keySet().iterator();
		String key = null;
		Color obj = null;
		
		out.write("\n\t\t// Color object(s)\n");
		while(itr.hasNext())
		{
			key = (String)itr.next();
			obj = (Color)colTable.get(key);

			// writing
			out.write(new StringBuffer("\t\t{\"").append(cvt2ascii(key)).append("\", new Color(").toString());
			// Only red, green and blue are written, so the generated Color is opaque whatever the
			// alpha of the added one.
			out.write(new StringBuffer(String.valueOf(obj.getRed())).append(", ").toString());
			out.write(new StringBuffer(String.valueOf(obj.getGreen())).append(", ").toString());
			out.write(new StringBuffer(String.valueOf(obj.getBlue())).append(")},\n ").toString());
		}

	}
	
	/**
	* Writes out the body of dimension object into the file.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeDimension(Writer out)
		throws IOException
	{
		Iterator itr = dimTable.keySet().iterator();
		String key = null;
		Dimension obj = null;
		
		out.write("\n\t\t// Dimension object(s)\n");
		while(itr.hasNext())
		{
			key = (String)itr.next();
			obj = (Dimension)dimTable.get(key);

			// writing
			out.write(new StringBuffer("\t\t{\"").append(cvt2ascii(key)).append("\", new Dimension(").toString());
			// Dimension width and height are ints, so the cast only undoes getWidth's double and
			// loses nothing.
			out.write(new StringBuffer(String.valueOf((int)obj.getWidth())).append(", ").toString());
			out.write(new StringBuffer(String.valueOf((int)obj.getHeight())).append(")},\n ").toString());
		}
	}
	
	/**
	* Writes out the body of Double object(s) into the file.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeDouble(Writer out)
		throws IOException
	{
		Iterator itr = doubleTable.keySet().iterator();
		String key = null;
		Double obj = null;
		
		out.write("\n\t\t// Double object(s)\n");
		while(itr.hasNext())
		{
			key = (String)itr.next();
			obj = (Double)doubleTable.get(key);

			// writing
			out.write(new StringBuffer("\t\t{\"").append(cvt2ascii(key)).append("\", new Double(").toString());
			out.write(new StringBuffer(String.valueOf(obj.doubleValue())).append(")},\n ").toString());
		}
	}
	
	/**
	* Writes out the body of Float object(s) into the file.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeFloat(Writer out)
		throws IOException
	{
		Iterator itr = floatTable.keySet().iterator();
		String key = null;
		Float obj = null;
		
		out.write("\n\t\t// Float object(s)\n");
		while(itr.hasNext())
		{
			key = (String)itr.next();
			obj = (Float)floatTable.get(key);

			// writing
			out.write(new StringBuffer("\t\t{\"").append(cvt2ascii(key)).append("\", new Float(").toString());
			out.write(new StringBuffer(String.valueOf(obj.floatValue())).append(")},\n ").toString());
		}
	}
	
	/**
	* Writes out the body of Font object(s) into the file.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeFont(Writer out)
		throws IOException
	{
		Iterator itr = fontTable.keySet().iterator();
		String key = null;
		Font obj = null;
		
		out.write("\n\t\t// Font object(s)\n");
		while(itr.hasNext())
		{
			key = (String)itr.next();
			obj = (Font)fontTable.get(key);

			// writing
			out.write(new StringBuffer("\t\t{\"").append(cvt2ascii(key)).append("\", new Font(\"").toString());
			out.write(new StringBuffer(cvt2ascii(obj.getName())).append("\", ").toString());
			// A style that is neither plain nor bold must be italic, so the last branch covers
			// italic alone.
			if(obj.isPlain()) out.write("Font.PLAIN, ");
			else
			{
				if (obj.isBold() && obj.isItalic()) out.write("Font.BOLD | Font.ITALIC, ");
				else if (obj.isBold()) out.write("Font.BOLD, ");
				else out.write("Font.ITALIC, "); // is italic then
			}
			// getSize is the integer point size, so a fractional font size is written rounded down
			// to an int.
			out.write(new StringBuffer(String.valueOf(obj.getSize())).append(")},\n ").toString());
		}
	}
	
	/**
	* Writes Java source file footer.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeFooter(Writer out)
		throws IOException
	{
		out.write("\n\t};\n");
		out.write("}\n");
	}
	
	/**
	* Writes Java source file header.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeHeader(Writer out, String fname)
		throws IOException
	{
		Date curTime = new Date();
		// The generated class name must match the file name, so "Msgs_de.java" gives class
		// "Msgs_de". The fname passed in from write() always ends in ".java".
		String fname_nosuffix = fname.substring(0, fname.indexOf(".java"));
		
		out.write("/*\n");
		out.write(new StringBuffer(" * ").append(fname).append("\n *\n").toString());
		out.write(" * Created by wmResourceBundleWriter\n *\n");
		// The creation time is embedded, so two runs never produce identical files.
		out.write(new StringBuffer(" * Created on ").append(curTime.toString()).append("\n").toString());
		out.write(" */\n\n");
		
		// if package is there, write the line
		if(mPackage != null && !mPackage.equals(""))
		{
			out.write("package ");
			out.write(mPackage);
			out.write(";\n\n");
		}

		// Imports are emitted only for tables that have entries, so an empty bundle has no unused
		// imports.
		if (!intTable.isEmpty() || !longTable.isEmpty() || !floatTable.isEmpty() || !doubleTable.isEmpty())
		{
			out.write("import java.lang.*;\n");
		}

		if (!fontTable.isEmpty())
		{
			out.write("import java.awt.Font;\n");
		}
		
		if (!dimTable.isEmpty())
		{
			out.write("import java.awt.Dimension;\n");
		}
		
		if (!colTable.isEmpty())
		{
			out.write("import java.awt.Color;\n");
		}
		
		if (!insetsTable.isEmpty())
		{
			out.write("import java.awt.Insets;\n");
		}
		
		out.write("\n");
		
		// Let's write out class definition
		out.write("public class ");
		out.write(fname_nosuffix);
		out.write(" extends java.util.ListResourceBundle {\n\n");
		
		// Getter method
		out.write("\tpublic Object[][] getContents() {\n");
		out.write("\t\treturn contents;\n");
		out.write("\t}\n\n");

		// let's write -- static Object[][] contents = {
		out.write("\tstatic Object[][] contents = {\n");
	}
	
	/**
	* Writes out the body of Insets object(s) into the file.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeInsets(Writer out)
		throws IOException
	{
		Iterator itr = insetsTable.keySet().iterator();
		String key = null;
		Insets obj = null;
		
		out.write("\n\t\t// Insets object(s)\n");
		while(itr.hasNext())
		{
			key = (String)itr.next();
			obj = (Insets)insetsTable.get(key);

			// writing, in the Insets constructor order: top, left, bottom, right
			out.write(new StringBuffer("\t\t{\"").append(cvt2ascii(key)).append("\", new Insets(").toString());
			out.write(new StringBuffer(String.valueOf(obj.top)).append(", ").append(obj.left).append(", ").append(obj.bottom).append(", ").append(obj.right).append(")},\n ").toString());
		}
	}
	
	/**
	* Writes out the body of Integer object(s) into the file.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeInteger(Writer out)
		throws IOException
	{
		Iterator itr = intTable.keySet().iterator();
		String key = null;
		Integer obj = null;
		
		out.write("\n\t\t// Integer object(s)\n");
		while(itr.hasNext())
		{
			key = (String)itr.next();
			obj = (Integer)intTable.get(key);

			// writing
			out.write(new StringBuffer("\t\t{\"").append(cvt2ascii(key)).append("\", new Integer(").toString());
			out.write(new StringBuffer(String.valueOf(obj.intValue())).append(")},\n ").toString());
		}
	}
	
	/**
	* Writes out the body of Long object(s) into the file.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeLong(Writer out)
		throws IOException
	{
		Iterator itr = longTable.keySet().iterator();
		String key = null;
		Long obj = null;
		
		out.write("\n\t\t// Long object(s)\n");
		while(itr.hasNext())
		{
			key = (String)itr.next();
			obj = (Long)longTable.get(key);

			// writing
			out.write(new StringBuffer("\t\t{\"").append(cvt2ascii(key)).append("\", new Long(").toString());
			out.write(new StringBuffer(String.valueOf(obj.longValue())).append("L)},\n ").toString());
		}
	}
	
	/**
	* Writes out the body of String object(s) into the file.
	* @param		 out writer to the file.	
	* 
	*/
	private void writeString(Writer out)
		throws IOException
	{
		Iterator itr = strTable.keySet().iterator();
		String key = null;
		
		out.write("\n\t\t// Object(s) - added by addString()\n");
		while(itr.hasNext())
		{
			key = (String)itr.next();
			out.write(new StringBuffer("\t\t{\"").append(cvt2ascii(key)).append("\", \"").toString());
			// Both key and value go through cvt2ascii, so non-ASCII text survives as escapes.
			out.write(new StringBuffer(cvt2ascii((String)strTable.get(key))).append("\"},\n").toString());
		}
	}
	
}
