package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.TextNode;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Utility methods shared by the schema classes.
 */
public class Util
{
	/**
	 * The <code>debug</code> attribute is to be used only for development
	 * purposes.
	 */
	private static final boolean debug = false;

	/**
	 * Built once when the class loads and holds anyType in each of the three schema namespaces, so
	 * isAnyTypeName never needs to build a QName.
	 */
	protected static final HashSet ANY_TYPE_NAMES = createAnyTypeNames();

	/**
	 * Convenience method to compose a string out of a series of TextNodes.
	 *
	 * @param tNodes An array of TextNodes
	 * @return String - The concatenation of all the text nodes.
	 */
	public static final String compose(TextNode[] tNodes)
	{
		StringBuffer sb = new StringBuffer();

		// A null array gives an empty string rather than null.
		if (tNodes != null)
		{
			for (int i=0; i<tNodes.length; i++)
			{
				sb.append(tNodes[i].getText());
			}
		}//end of if

		return sb.toString();
	}//end of compose

	private static final HashSet createAnyTypeNames()
	{
		// anyType in each supported xml schema namespace
		HashSet names = new HashSet(2);

		names.add(QName.create("http://www.w3.org/2000/08/XMLSchema", "anyType"));
		names.add(QName.create("http://www.w3.org/2000/10/XMLSchema", "anyType"));
		names.add(QName.create("http://www.w3.org/2001/XMLSchema", "anyType"));

		return names;
	}//end of createAnyTypeNames

	/**
	 * Convenience method to retrieve the dimensions of an array type.
	 *
	 * @param arraytype            The String version of the array type
	 * @return the array dimensions (1 by default, 2 for two-dimensional arrays)
	 */
	public static final int getDimensions(String arraytype)
	{
		// The result is 2 only for exactly one comma or exactly two closing brackets, and 1 for
		// anything else, null included. For example, "string[,]" and "string[][]" give 2, while
		// "string[]" and "string[,,]" give 1.
		int dim = 1;
		int cnt;

		if (arraytype != null)
		{
            cnt = 1;

			int cntBracket = 0;
			char[] ca = arraytype.toCharArray();

			for (int i=0; i<ca.length; i++)
			{
				if (ca[i] == ',')
					cnt++;
				else if (ca[i] == ']')
					cntBracket++;
			}//end of for

			if (cnt == 2)
			{
				dim = 2;
			}
			else if (cntBracket == 2)
			{
				dim = 2;
			}
		}//end of if

		return dim;
	}//end of getDimensions

	/**
	 * Convenience method to find out if a QName qualifies the anyType type
	 * definition for xml schema.
	 *
	 * @param name the QName to check
	 * @return true if the name is the anyType for some version of xml schema
	 *	(etc.), false otherwise
	 */
	public static final boolean isAnyTypeName(QName name)
	{
		// A null name never matches.
		if (name == null)
			return false;
		else
			return ANY_TYPE_NAMES.contains(name);
	}//end of isAnyTypeName

	/**
	 * Convenience method to retrieve the xsi:type attribute of an element node.
	 * This atribute is looked up in the 2000/10, the 1999 and the 2001
	 * schema-instance namespaces, in that order.
	 *
	 * @param node the source ElementNode from which to extract the xsi:type attribute
	 * @return the value of the xsi:type attribute if it is found, null otherwise.
	 */
	public static final String retrieveXSIType(ElementNode node)
	{
		String type = null;

		// The first namespace that holds the attribute wins, so a 2000/10 xsi:type hides any 1999
		// or 2001 one on the same node.
		type = node.getAttributeValue(Name.create("http://www.w3.org/2000/10/XMLSchema-instance"), Name.create("type"));

		if (type == null)
		{
			type = node.getAttributeValue(Name.create("http://www.w3.org/1999/XMLSchema-instance"), Name.create("type"));

		}//end of if

		if (type == null)
		{
			type = node.getAttributeValue(Name.create("http://www.w3.org/2001/XMLSchema-instance"), Name.create("type"));
		}//end of if

		return type;
	}//end of retrieveXSIType

	/**
	 * Convenience method to set the dimensions of an NSField based on the
	 * supplied 'array type'.
	 *
	 * @param nsf      the target NSField to set
	 * @param arraytype the String version of the 'array type'
	 */
	public static final void setDimensions(NSField nsf, String arraytype)
	{
		int dim = getDimensions(arraytype);

		// only fields of type 1 may be two-dimensional
		if ((nsf.getType() != NSField.FIELD_STRING) && (dim == NSField.DIM_TABLE))
		{
			dim = NSField.DIM_ARRAY;
		}

		nsf.setDimensions(dim);
	}//end of setDimensions

	/**
	 * Convenience method to set the schemaTypeName.  Note that this routine
	 * checks if the given QName is in the default namespace
	 * (W3CNamespaces.WEBM_DEFAULT_NAMESPACE) and, if so, will set the
	 * schemaTypeName to 'default' (i.e., no namespace prefix).
	 */
	public static final void setSchemaTypeName(NSField field, QName stn)
	{
		// The name is stored as given first, so a null name clears the field. It is replaced below
		// only when its namespace is the default one.
		field.setSchemaTypeName(stn);

		if ( stn != null )
		{
			Name ns = stn.getNamespaceName();

			if ( ns != null )
			{
				// This is a reference comparison, so only the very object held in
				// WEBM_DEFAULT_NAMESPACE matches, not an equal Name.
				if ( ns == W3CNamespaces.WEBM_DEFAULT_NAMESPACE )
				{
					field.setSchemaTypeName(QName.create(null, stn.getLocalName()));
				}
			}
		}
	}//end of setSchemaTypeName

	/**
	 * Convenience method to set the xml namespace.  Note that this routine
	 * checks if the given Name is the default namespace
	 * (W3CNamespaces.WEBM_DEFAULT_NAMESPACE) and, if so, will set the xml
	 * namespace to 'null' (i.e., no namespace prefix).
	 */
	public static final void setXmlNamespace(NSField field, Name xmlns)
	{
		// This is a reference comparison, as in setSchemaTypeName. A null xmlns is also stored as
		// null.
		if ( xmlns == W3CNamespaces.WEBM_DEFAULT_NAMESPACE )
		{
			field.setXmlNamespace(null);
		}
		else
		{
			field.setXmlNamespace(xmlns);
		}
	}//end of setXmlNamespace

}//end of class
