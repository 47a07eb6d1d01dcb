package com.wm.lang.ns;

import com.wm.util.StringParser;

import java.util.Vector;

/**
 * WmPathInfo provides utilities for manipulating path information.<p>
 */

public class WmPathInfo
{

    /*
     * Positions are added to the path ids so that fields stay
     * distinguishable even when field names are not unique.
     */

    public static final String SEPARATOR_PATH     = "/";
    /**
     * Separates a segment's name part from its type, dimension and optional referenced name, as in
     * "/B(1);0;0".
     */
    public static final String SEPARATOR_TYPE     = ";";
	/**
	 * Joins a nonzero Java wrapper type to the type number, as in ";0.5;", which parsePath splits
	 * apart again.
	 */
	public static final String SEPARATOR_JAVATYPE = ".";
    public static final String SEPARATOR_LBRACKET = "[";
    public static final String SEPARATOR_RBRACKET = "]";
    public static final String SEPARATOR_LPBRACKET = "(";
    public static final String SEPARATOR_RPBRACKET = ")";
    /**
     * Names containing any separator are wrapped in this quote character by encodePathName.
     */
    private static final String FIELDNAME_ENCODECHAR = "\"";
    /**
     * A '%' in a segment marks its bracketed indexes as variables rather than numbers.
     */
    private static final String VARSUBST_CHAR = "%";

    /*
     * Escapes the quotes embedded in the name.
     */
    private static String checkForQuotes(String name)
    {
		// Each embedded quote becomes two backslashes followed by the quote, so a"b yields a\\"b;
		// the capacity is only a starting size.
		StringBuffer xname = new StringBuffer(name.length() + 5);

		int idx = 0;
		int offset = 0;

		while (idx >= 0)
		{
			idx = name.indexOf(FIELDNAME_ENCODECHAR.charAt(0), offset);
			if (idx >= 0)
			{
				xname.append(name.substring(offset, idx));
				xname.append("\\\\\"");
				// Resume just after the quote handled; the loop ends once indexOf finds no more
				// and returns -1.
				offset = idx + 1;
            }
        }
		xname.append(name.substring(offset));
		return xname.toString();
    }


    /*
     * Test if the given name contains a NSName separator (or WmPathInfo
     * separator).
     */
    private static boolean containsSep(String name)
    {
        // A null name is reported as needing no quoting, so encodePathName passes null through
        // unchanged.
        if (name == null) return false;

        // Every character that parsePath treats as structure triggers quoting; the Java type dot
        // is not in this set.
        String sep = new String(SEPARATOR_PATH + SEPARATOR_TYPE + SEPARATOR_LBRACKET + 
                                SEPARATOR_RBRACKET + SEPARATOR_LPBRACKET + 
                                SEPARATOR_RPBRACKET + FIELDNAME_ENCODECHAR);

        for (int i = 0; i < sep.length(); i++)
        {
            if (name.indexOf(sep.charAt(i)) >= 0)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Constructs the path id based on node field.  This method
     * does handle instances of NSRecordRef in input param.
     *
     * @param	field  NSField to generate the path
     * @return	A path string identifying the node.
     */
    public static String createPath(NSField field)
    {
        return createPath(field, -1);
    }



    /**
     * Constructs the path id based on node field.  This method
     * does handle instances of NSRecordRef in input param.
     *
     * @param	field  NSField to generate the path
     * @param	arrayIndex the index to use for the last field (inside the array)
     * @return	A path string identifying the node.
     */
    public static String createPath(NSField field, int arrayIndex)
    {
        // Recursion stops at a field without a parent, so the top record contributes nothing and
        // every path starts with the separator.
        if (field == null) return "";

        NSField parent = field.getParentRecord();
        if (parent == null) return "";

        // check for NSRecordRef
        if (parent.getParentRecord() instanceof NSRecordRef)
        {
            // When the parent sits directly under a record reference, the path climbs to the
            // reference itself, so the inline record does not appear as its own segment.
            parent = parent.getParentRecord();
        }

        StringBuffer p = new StringBuffer("");

        // Ancestors never carry an array index; only the requested field gets one.
        p.append(createPath(parent, -1));
        p.append(SEPARATOR_PATH);
        p.append(encodePathName(field.getName()));        
        // Only fields whose name repeats among siblings get a "(n)" suffix, so paths of uniquely
        // named fields carry no position.
        int position = getPosition(field);

        if (position >= 0)
        {
            // add postion id
            p.append(SEPARATOR_LPBRACKET);
            p.append(Integer.toString(position));
            p.append(SEPARATOR_RPBRACKET);
        }

        // add array id
        if (arrayIndex != -1)
        {
            // -1 means no index; any other value, including other negatives, is written inside
            // brackets.
            p.append(SEPARATOR_LBRACKET);
            p.append(Integer.toString(arrayIndex));
            p.append(SEPARATOR_RBRACKET);
        }

        // add field type
        p.append(SEPARATOR_TYPE);
        p.append(field.getType());

		if (field.getJavaWrapperType() != 0)
        {
            p.append(SEPARATOR_JAVATYPE);
            p.append(field.getJavaWrapperType());
        }

        // add field dimension
        p.append(SEPARATOR_TYPE);
        // Result shape is /name(pos)[index];type[.javaType];dim[;targetName], e.g.
        // "/A;0;0/B(1);0;0".
        p.append(field.getDimensions());

	    if (field instanceof NSRecordRef)
	    {
		    // Only a record reference with a non-null target adds the fourth, name part.
		    NSName ns = ((NSRecordRef)field).getTargetName();
		    if (ns != null) 
		    {
			    p.append(SEPARATOR_TYPE);
			    p.append(ns.toString());
		    }
	    }
        return p.toString();
    }


    /**
     * Encodes the given name to handle embedded special NSName characters.
     */
    public static String encodePathName(String name)
    {
        if (containsSep(name))
        {
            // Quoting keeps separator characters inside the name from being read as structure,
            // e.g. a/b becomes "a/b".
            return new String(FIELDNAME_ENCODECHAR + checkForQuotes(name) + FIELDNAME_ENCODECHAR);
        }
        return name;
    }


    /**
     * Constructs the path id based on name, type and dimension.
     *
     * @param	name Name of a node.
     * @param	type Type of the node.
     * @param	dim  Node dimension.
     * @return	A path string identifying the node.
     */
    public static String getPath(String name, int type, int dim)
    {
        // Produces a single segment without position or index, e.g. name B, type 1, dim 0 gives
        // "/B;1;0".
        StringBuffer p = new StringBuffer();

        p.append(SEPARATOR_PATH);
        p.append(encodePathName(name));
        p.append(SEPARATOR_TYPE);
        p.append(type);
        p.append(SEPARATOR_TYPE);
        p.append(dim);

        return p.toString();
    }


    /**
     * Constructs the path id based on name, type, dimension and NSName.
     *
     * @param	name        Name of a node.
     * @param	type        Type of the node.
     * @param	dim         Node dimension.
     * @param	referenceName  The NSName that this node references.
     * @return	A path string identifying the node.
     */
    public static String getPath(String name, int type, int dim, NSName referenceName)
    {
        StringBuffer p = new StringBuffer(getPath(name, type, dim));
            
        p.append(SEPARATOR_TYPE);
        // referenceName must not be null; its toString value becomes the fourth part.
        p.append(referenceName.toString());

        return p.toString();
    }


    /**
     * Constructs the path id based on arrays of names, types and dimensions.
     *
     * @param	paths Names of nodes.
     * @param	types Types of the nodes.
     * @param	dims  Node dimensions.
     * @return A path string identifying the nodes.
     */
    public static String getPath(String[] paths, int[] types, int[] dims)
    {
        // all input arrays must have the same length

        StringBuffer p = new StringBuffer();

        // types and dims must be at least as long as paths, or an ArrayIndexOutOfBoundsException
        // is thrown; extra entries are ignored.
        for (int i = 0; i < paths.length; i++)
        {
            p.append(getPath(paths[i], types[i], dims[i]));
        }

        return p.toString();
    }


    /*
     * Returns a position identifier for the given field.<br>
     * For example, 2 corresponding to "(2)" in the path.  This can be 
     * used to distinguish nodes that have the same names.
     *
     * @param	field NSField to get the position
     * @return	the position of the field
     */
    public static int getPosition(NSField  field)
    {
        NSRecord parent = field.getParentRecord();;

        if (parent == null)
        {
            return -1;
        }

        // Positions count only siblings with the same name, e.g. the second of two fields named C
        // gets 1.
        NSField[] fields = parent.getFieldsByName(field.getName());

        // A unique name gets -1, so no position is written for it.
        if (fields == null || fields.length < 2)
        {
            return -1;
        }

        for (int i = 0; i < fields.length; i++)
        {
            // Matches by identity, not equals, so an equal but distinct field yields -1.
            if (field == fields[i])
            {
                return i;
            }
        }

        return -1;
    }


    /**
     * Test main()
     */
    public static void main(String[] inputArgs)
    {
        String path = "/A;0;0/B(1);0;0/C(2)[1];0;0";

        System.out.println("path=" + path);

        WmPathItem[] items = parsePath(path);

        for (int i = 0; i < items.length; i++)
        {
            System.out.println("name=" + items[i].getName() + "  pos=" + items[i].getPosition() +
                               "  array=" + items[i].getArrayIndex() +
                               "  type=" + items[i].getType() + "  dim=" + items[i].getDimension());
        }

        // This and the next path exercise malformed input: "A(" and "(2A)" leave position -1, and
        // "[1][3]" yields table index 3.
        path = "/A(;0;0/B(1);1;2/C(2A)[1];0;0";
        System.out.println("path=" + path);

        items = parsePath(path);

        for (int i = 0; i < items.length; i++)
        {
            System.out.println("name=" + items[i].getName() + "  pos=" + items[i].getPosition() +
                               "  array=" + items[i].getArrayIndex() +
                               "  type=" + items[i].getType() + "  dim=" + items[i].getDimension());
        }

        path = "/A(;0;0/B(1);1;2/C(2)[1][3];0;0";
        System.out.println("path=" + path);

        items = parsePath(path);

        for (int i = 0; i < items.length; i++)
        {
            System.out.println("name=" + items[i].getName() + "  pos=" + items[i].getPosition() +
                               "  array=" + items[i].getArrayIndex() + "table=" + items[i].getTableIndex() +
                               "  type=" + items[i].getType() + "  dim=" + items[i].getDimension());
        }
    }

    /**
     * Parses the given path id into node information.
     *
     * @param	path Path id for a node.
     * @return	An array of WmPathItem objects.
     */
    public static WmPathItem[] parsePath(String path)
    {
        // Returns null, not an empty array, for null or empty input and when no segment is
        // produced.
        if (path == null || path.length() == 0) return null;

        Vector pathInfo = new Vector();

        StringParser st = new StringParser(path, SEPARATOR_PATH, FIELDNAME_ENCODECHAR, true);

        String name;
        int type = WmPathItem.TYPE_ANY;
        int javaType = 0;
        int dim = WmPathItem.DIMENSION_ANY;
        String nsName = null;
        
        int position = -1;
        int arrayIndex = -1;
        int tableIndex = -1;
        String varArrayIndex = null;
        String varTableIndex = null;

        while (st.hasMoreTokens())
        {
            name = st.nextToken();

            // default type and dimension in case not specified in input param
            type = WmPathItem.TYPE_ANY;
            // Every per-segment value is reset here, otherwise an index or name from the previous
            // segment would carry over into an item that lacks it.
            javaType = 0;
            dim = WmPathItem.DIMENSION_ANY;
            nsName = null;
            position = -1;
            arrayIndex = -1;
	        tableIndex = -1;
            varArrayIndex = null;
	        varTableIndex = null;

            StringParser dt = new StringParser(name, SEPARATOR_TYPE, FIELDNAME_ENCODECHAR, true);
            if (dt.hasMoreTokens())
            {
                String s = dt.nextToken();
                int quote = 0;
                
                // a quoted name ends at the last quote
                if (s.startsWith(FIELDNAME_ENCODECHAR)) 
                    quote = s.lastIndexOf(FIELDNAME_ENCODECHAR);
                
                // Brackets are searched only after the closing quote, so brackets inside a quoted
                // name are not taken as position or index.
                int pos = s.indexOf(SEPARATOR_LPBRACKET, quote);
                int ind = s.indexOf(SEPARATOR_LBRACKET, quote);
                
                
                if (quote > 0) 
                    name = s.substring(1, quote);
                else if (pos != -1) 
                    name = s.substring(0, pos);
                else if (ind != -1) 
                    name = s.substring(0, ind);
                else 
                    name = s;
                
                if (pos != -1)
                {
                    try 
                    {
                          
                        // position briefly holds the offset of ')' before the parsed number
                        // replaces it; text like "(2A)" fails to parse and leaves -1.
                        position = s.indexOf(SEPARATOR_RPBRACKET, quote);
                        if (position != -1 && position > pos) 
                            position = Integer.parseInt(s.substring(pos + 1, position));
                          
                    } 
                    catch (Exception e)
                    {
                        position = -1;
                    }
                }
                     
                if (ind != -1)
                {
                    pos = s.indexOf(SEPARATOR_RBRACKET, ind);
                    if (pos != -1 && pos > ind) 
                    {
                        try 
                        {
                           if (s.substring(ind + 1, pos).indexOf(VARSUBST_CHAR) != -1)
                           {
                              //arrayIndex is a variable
                              arrayIndex = WmPathItem.INDEX_VAR;
                              // The bracket text is kept verbatim, '%' included, while the index
                              // itself becomes INDEX_VAR.
                              varArrayIndex = s.substring(ind + 1, pos);
                           }
                           else
                           {
                              arrayIndex = Integer.parseInt(s.substring(ind + 1, pos));
                           }
                        } 
                        catch (Exception e)
                        {
                            arrayIndex = -1;
                        }
    
                       // parse table index
                       ind = s.indexOf(SEPARATOR_LBRACKET, pos);
                       // A second bracket pair is the table index, e.g. "C(2)[1][3]" gives array 1
                       // and table 3; it is looked for only when the first pair was well formed,
                       // and any third pair is ignored.
                       if (ind != -1)
                       {
                         pos = s.indexOf(SEPARATOR_RBRACKET, ind);
                         try
                         {
                           if (pos != -1 && pos > ind)
                           {
                              if (s.substring(ind + 1, pos).indexOf(VARSUBST_CHAR) != -1)
                              {
                                 //tableIndex is a variable
                                 tableIndex = WmPathItem.INDEX_VAR;
                                 varTableIndex = s.substring(ind + 1, pos);
                              }
                              else
                              {
                                 tableIndex = Integer.parseInt(s.substring(ind + 1, pos));
                              }
                           }
                         }
                         catch (Exception e)
                         {
                           tableIndex = -1;
                         }
                       }
                    }
                }
            }

            if (dt.hasMoreTokens())
            {
                try 
                {
                    String objType = dt.nextToken();
					int index = objType.indexOf(SEPARATOR_JAVATYPE);
					if ( index != -1)
					{
                        // A type token such as "0.5" yields type 0 and Java type 5; a failure in
                        // either part resets both.
                        javaType = Integer.parseInt(objType.substring(index+1));
                        type = Integer.parseInt(objType.substring(0, index));
                    }
					else
                    {
                         type = Integer.parseInt(objType);
                    }
                } 
                catch (Exception e)
                {
                    type = WmPathItem.TYPE_ANY;
                    javaType = 0;
                }
            }

            if (dt.hasMoreTokens())
            {
                try
                {
                    dim = Integer.parseInt(dt.nextToken());
                }
                catch (Exception e)
                {
                    dim = WmPathItem.DIMENSION_ANY;
                }
            }

	        // A fourth token is taken verbatim as the referenced name; any further tokens are
	        // ignored.
	        if (dt.hasMoreTokens())
	        {
	          nsName = dt.nextToken();
	        }

            pathInfo.addElement(new WmPathItem(
                name, nsName, position, arrayIndex, varArrayIndex, tableIndex, varTableIndex, type, javaType, dim));
        }

        if (pathInfo.size() == 0) return null;

        WmPathItem[] result = new WmPathItem[pathInfo.size()];
        pathInfo.copyInto(result);

        return result;
    }
}
