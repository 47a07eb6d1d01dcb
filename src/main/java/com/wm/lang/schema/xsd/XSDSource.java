/*
 * Describes one XSD document to compile as a fixed-slot data record with four keys: namespace,
 * source text, type and URL. getSchema lists the keys and hands them to the superclass, and the
 * accessors reach each key through an index taken from nextID. Equality and hash code depend only
 * on the source text, so two entries with identical text but different URLs count as the same
 * source.
 */
package com.wm.lang.schema.xsd;

import com.wm.data.FixedData;
import com.wm.data.MInteger;

public class XSDSource extends FixedData
{
	private int NAMESPACE = nextID();
	private int SOURCE = nextID();
	private int TYPE = nextID();
	private int URL = nextID();

	//An XSDSource must be assigned one of these aliases to indicate how it
	//made it into the compile target list.
	public static final int TYPE_GIVEN = 1;
	public static final int TYPE_INCLUDE = 2;
	public static final int TYPE_IMPORT = 3;
	public static final int TYPE_UNKNOWN = 20;
	
	public XSDSource()
	{
		super(getSchema());
	}
	
	/**
	 * Chains to the public constructor first, so the superclass and the field indices are set up
	 * before the setters write any values.
	 */
	private XSDSource(String namespace, String source, int type, String url)
	{
		this();
		
		setNamespace(namespace);
		setSource(source);
		setType(type);
		setURL(url);
	}

	public static XSDSource create()
	{
		return new XSDSource();
	}

	public static XSDSource create(String source, int type, String url)
	{
		return new XSDSource(null, source, type, url);
	}

	static XSDSource create(String namespace, String source, int type, String url)
	{
		return new XSDSource(namespace, source, type, url);
	}
	
	public boolean equals(Object lhs)
	{
		if(lhs == null || !(lhs instanceof XSDSource))
		{
			// Arguments that are not an XSDSource, including null, fall back to superclass
			// equality.
			return super.equals(lhs);
		}
		else
		{
			XSDSource anotherSource = (XSDSource)lhs;
			String source = getSource();
			return source == null ? anotherSource.getSource() == null : source.equals(anotherSource.getSource());
		}
	}

	public int hashCode()
	{
		String source = getSource();
		return source == null ? 0 : source.hashCode();
	}
	
	/**
	 * Any type other than the three known ones adds no label, so the result reads " -----
	 * -----url = x".
	 */
	private String getHeader()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" ----- ");
		
		switch(getType())
		{
			case TYPE_GIVEN :
			{
				sb.append("GIVEN");
				break;
			}

			case TYPE_INCLUDE :
			{
				sb.append("INCLUDE");
				break;
			}

			case TYPE_IMPORT :
			{
				sb.append("IMPORT namespace=");
				sb.append(getNamespace());
				break;
			}

			default:
			break;
		}

		sb.append(" -----");
		sb.append(new StringBuffer("url = ").append(getURL()).toString());

		return sb.toString();
	}
	
	public String getNamespace()
	{
		return (String)get(NAMESPACE);
	}

	private static Object[][] getSchema()
	{
		return new Object[][]{
			{"namespace", null},
			{"source", null},
			{"type", null},
			{"url", null}};
	}
	
	public String getSource()
	{
		return (String)get(SOURCE);
	}

	public int getType()
	{
		// A type that was never set reads as TYPE_UNKNOWN rather than 0.
		MInteger i = (MInteger)get(TYPE);
		if(i != null)
			return i.intValue();
		else
			return TYPE_UNKNOWN;
	}

	public String getURL()
	{
		return (String)get(URL);
	}

	public void setNamespace(String nameSpace)
	{
		set(NAMESPACE, nameSpace);
	}
	 
	public void setSource(String source)
	{
		set(SOURCE, source);
	}
	 
	public void setType(int type)
	{
		set(TYPE, new MInteger(type));
	}

	public void setURL(String url)
	{
		set(URL, url);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer(String.valueOf(getHeader())).append("\n\n").toString());
		
		// A null source appends the text "null".
		sb.append(getSource());
		sb.append("\n\n");
		
		return sb.toString();
	}
}
