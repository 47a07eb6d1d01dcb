package com.wm.lang.ns;

/**
 * WmPathItem is to store one item consisting of name, type and dimension.
 *
 */

public class WmPathItem
{
    /**
     * PATH_NAME, PATH_POSITION and PATH_COMBO are chosen by the constructor; PATH_COMPLEX is only
     * ever assigned through setPathType.
     */
    public static final int  PATH_NAME    = 0;
    public static final int  PATH_POSITION = 1;
    public static final int  PATH_COMBO   = 2;
    public static final int  PATH_COMPLEX = 3;

    /**
     * -1 in type or dim means unspecified; toString omits such parts.
     */
    public static final int  TYPE_ANY      = -1;
    public static final int  DIMENSION_ANY = -1;

    /**
     * Special array index values: no index, append to the end of the list,
     * and an index given by a variable.
     */
    public static final int INDEX_NONE = -1;
    /**
     * Shown as "end" by getVisualIndex and accepted as "end" by the string setters.
     */
    public static final int INDEX_APPEND = Integer.MAX_VALUE;
    /**
     * With this value the index text is held in varArrayIndex or varTableIndex instead.
     */
    public static final int INDEX_VAR = -2;

    public static final String INDEX_NONE_VIS = "none";
    public static final String INDEX_APPEND_VIS = "end";

    String  name;
    String  nsName;
    int     position;
    int     arrayIndex;
    int     tableIndex;
    String varArrayIndex;
    String varTableIndex;
    int     type;
	int		javaType;
    int     dim;
    int     pathType;



    /**
     * Constructs a WmPathItem object with given name, type and dimension.
     *
     * @param	name     Name of the node.
     * @param	nsName   NSName of the node.
     * @param	position The position of the node.
     * @param	arrayIndex   The index of the node in the array.
     * @param	tableIndex The index of the node within the table.
     * @param	type     Type of the node.
     * @param	dim      Dimension of the node.
     */
    public WmPathItem(String name, String nsName, int position, int arrayIndex, int tableIndex, int type, int dim)
    {
        this.name = name;
        this.nsName = nsName;
        this.position = position;
        this.arrayIndex = arrayIndex;
	    this.tableIndex = tableIndex;
        this.type = type;
        this.dim = dim;
		// javaType defaults to 0, meaning none; only the ten-argument constructor and setJavaType
		// set another value.
		this.javaType = 0;
       
        // determine which type of path this is
        if (name != null && name.length() > 0 && position > -1)
        {
            // An empty name with a position is classed as PATH_POSITION below. pathType is fixed
            // here; later setName or setPosition calls do not recompute it.
            this.pathType = PATH_COMBO;
        }
        else if (((name == null) || name.length() == 0) && position > -1)
        {
            this.pathType = PATH_POSITION;
        }
        else
        {
            this.pathType = PATH_NAME;
        }
    }

    /**
     * Constructs a WmPathItem object with given name, type and dimension.
     *
     * @param	name     Name of the node.
     * @param	nsName   NSName of the node.
     * @param	position The position of the node.
     * @param	arrayIndex   The index of the node in the array.
     * @param   varArrayIndex variable array index.
     * @param	tableIndex The index of the node within the table.
     * @param	varTableIndex variable table index.
     * @param	type     Type of the node.
     * @param	dim      Dimension of the node.
     */
    public WmPathItem(
        String name, String nsName, int position, int arrayIndex,
        String varArrayIndex, int tableIndex, String varTableIndex, int type, int dim)
    {
        this(name, nsName, position, arrayIndex, tableIndex, type, dim);
        this.varArrayIndex = varArrayIndex;
        this.varTableIndex = varTableIndex;
    }

  /**
    * Constructs a WmPathItem object with given name, type and dimension.
    *
    * @param	name     Name of the node.
    * @param	nsName   NSName of the node.
    * @param	position The position of the node.
    * @param	arrayIndex   The index of the node in the array.
    * @param   varArrayIndex variable array index.
    * @param	tableIndex The index of the node within the table.
    * @param	varTableIndex variable table index.
    * @param	type     Type of the field node.
    * @param	javaType Java type of the node 
    * @param	dim      Dimension of the node.
    */
    public WmPathItem(
		String name, String nsName, int position, int arrayIndex,
		String varArrayIndex, int tableIndex, String varTableIndex, int type, int javaType, int dim)
	{
		this(name, nsName, position, arrayIndex, varArrayIndex, tableIndex, varTableIndex, type, dim);
		this.javaType = javaType;
	}

    public Object clone()
    {
        // Rebuilt through the constructor, then pathType and javaType are copied explicitly, since
        // the constructor recomputes the first and zeroes the second.
        WmPathItem clone = new WmPathItem(name, nsName, position,
                    arrayIndex, varArrayIndex, tableIndex, varTableIndex, type, dim);

        clone.setPathType(this.pathType);
		clone.setJavaType(this.javaType);

        return clone;
    }

    /**
     * The list of array index
     *
     * @return the array index for this state
     */
    public int getArrayIndex()
    {
        return arrayIndex;
    }



    /**
     * Get the dimension adjusted for the array.
     *
     * @return the adjusted dimension for this state
     */
    public int getDimension()
    {
        // Each index present consumes one dimension: dim 2 with an array index gives 1, with both
        // indexes 0. INDEX_VAR and INDEX_APPEND count as present.
        int dataDim = dim;

        if (arrayIndex != WmPathItem.INDEX_NONE)
        {
            dataDim--;
        }
        
  	    if (tableIndex != WmPathItem.INDEX_NONE)
	    {
		    dataDim--;			  
	    }

        return dataDim;
    }

    /**
     * For visual display of the object.
     */
    public String getDisplayString()
    {
        StringBuffer sb = new StringBuffer();
        // Unlike toString, this omits type, dimension and referenced name; variable indexes show
        // their text.
        sb.append(WmPathInfo.SEPARATOR_PATH + WmPathInfo.encodePathName(name));
        if (position >= 0)
        {
            sb.append(WmPathInfo.SEPARATOR_LPBRACKET + position + WmPathInfo.SEPARATOR_RPBRACKET);
        }
        if (arrayIndex != WmPathItem.INDEX_NONE)
        {
            sb.append(WmPathInfo.SEPARATOR_LBRACKET +
                      (arrayIndex == WmPathItem.INDEX_VAR ? varArrayIndex : String.valueOf(arrayIndex))
                      + WmPathInfo.SEPARATOR_RBRACKET);
        }

        if (tableIndex != WmPathItem.INDEX_NONE)
        {
            sb.append(WmPathInfo.SEPARATOR_LBRACKET +
                      (tableIndex == WmPathItem.INDEX_VAR ? varTableIndex : String.valueOf(tableIndex))
                      + WmPathInfo.SEPARATOR_RBRACKET);
        }
        return sb.toString();
    }

    /**
     * Get the string representing the path item.
     *
     * @return the string representing the path
     */
    public String getID()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(WmPathInfo.SEPARATOR_PATH + WmPathInfo.encodePathName(name));
        int pos = position;
        // Position is always written, with negatives shown as 0, so a unique name still gets
        // "(0)".
        if (pos < 0) pos = 0;
        sb.append(WmPathInfo.SEPARATOR_LPBRACKET + pos + WmPathInfo.SEPARATOR_RPBRACKET);
        if (arrayIndex != WmPathItem.INDEX_NONE)
        {
           // The raw number is written, so a variable index appears as [-2] and an append index as
           // [2147483647].
           sb.append(WmPathInfo.SEPARATOR_LBRACKET + arrayIndex + WmPathInfo.SEPARATOR_RBRACKET);
        }
        if (tableIndex != WmPathItem.INDEX_NONE)
        {
          sb.append(WmPathInfo.SEPARATOR_LBRACKET + tableIndex + WmPathInfo.SEPARATOR_RBRACKET);
        }
        return sb.toString();
    }

    int getIndex(String number) throws Exception
    {
        // Only "none" and "end" are special, compared case-sensitively; any other text must parse
        // as an integer, else NumberFormatException propagates.
        if (number == null || WmPathItem.INDEX_NONE_VIS.equals(number))
        {
            // return special value meaning none
            return WmPathItem.INDEX_NONE;
        }
        else if (WmPathItem.INDEX_APPEND_VIS.equals(number))
        {
            // return special value to mean append to end of list
            return WmPathItem.INDEX_APPEND;
        }
        else
        {
            // return a valid index
            return Integer.parseInt(number);
        }
    }

    /**
     * Returns the java type of the node.
     *
     * @return the java type of the node.
     */
    public int getJavaType()
    {
		return javaType;
    }


    /**
     * Returns the NSName of the node.
     *
     * @return the NSName of the node.
     */
    public String getNSName()
    {
        return nsName;
    }
    /**
     * Returns the name of the node.
     *
     * @return the name of the node.
     */
    public String getName()
    {
        // Never returns null, so callers can compare or concatenate the result directly.
        if (name == null)
        {
            return "";
        }
        else
        {
            return name;
        }
    }

    /**
     * Returns the dimension of the node.
     *
     * @return the dimension of the node.
     */
    public int getNodeDimension()
    {
        // Unadjusted value, unlike getDimension.
        return dim;
    }

    /**
     * Returns the path type of the node.
     *
     * @return the path type of the node.
     */
    public int getPathType()
    {
        return pathType;
    }

    /**
     * Returns the position of the node.
     *
     * @return the position of the node.
     */
    public int getPosition()
    {
        return position;
    }
    
    /**
     * The list of table index
     *
     * @return the table index for this state
     */
    public int getTableIndex()
    {
	   return tableIndex;
    }	

    /**
     * Returns the type of the node.
     *
     * @return the type of the node.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the variable array index of the ith entry.
     *
     * @return variable array index.
     */
    public String getVarArrayIndex()
    {
        return varArrayIndex;
    }

    /**
     * Returns the variable table index of the ith entry
     *
     * @return table index.
     */
    public String getVarTableIndex()
    {
       return varTableIndex;
    }

    /**
     * the array index at the ith entry to show
     *
     * @return the array index at the ith entry
     */
    public String getVisualArrayIndex()
    {
        return getVisualIndex(arrayIndex);
    }

    String getVisualIndex(int index)
    {
        String arrayIndexVis = null;
    
        // INDEX_VAR has no word of its own and shows as "-2".
        if (index == WmPathItem.INDEX_APPEND)
        {
            arrayIndexVis = WmPathItem.INDEX_APPEND_VIS;
        }
        else if (index == WmPathItem.INDEX_NONE)
        {
            // invalid index
            arrayIndexVis = WmPathItem.INDEX_NONE_VIS;
        }
        else
        {
            arrayIndexVis = Integer.toString(index);
        }
        return arrayIndexVis;
    }

    /**
     * the table index at the ith entry to show
     *
     * @return the table index at the ith entry
     */

    public String getVisualTableIndex()
    {
        return getVisualIndex(tableIndex);
    }
    
    /**
     * Sets the array index of the ith entry.
     *
     * @param	arrayIndex  array index of the ith entry.
     */
    public void setArrayIndex(int arrayIndex)
    {
        // The variable text is not cleared; it is only read while the index is INDEX_VAR.
        this.arrayIndex = arrayIndex;
    }

    /**
    * Sets the array index of the ith entry.
    *
    * @param	number  array index at the ith entry.
    */
    public void setArrayIndex(String number) throws Exception
    {
        // If the text does not parse, the exception is thrown before assignment and the current
        // index stays.
        this.arrayIndex = getIndex(number);
    }

  	/**
	* Sets the java type of the node.
	*
	* @param	javaType  java type of the node.
	*/
	public void setJavaType(int javaType)
	{
		this.javaType = javaType;
	}

    /**
    * Sets the NSName of the ith entry.
    *
    * @param	nsName NS Name of the ith entry
    */
    public void setNSName(String nsName)
    {
        this.nsName = nsName;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Sets the dimension of the ith entry.
     *
     * @param	dim Dimension of the ith entry.
     */
    public void setNodeDimension(int dim)
    {
        this.dim = dim;
    }

    public void setPathType(int type)
    {
        this.pathType = type;
    }

    /**
     * Sets the position of the ith entry.
     *
     * @param	position The position of the ith entry.
     */
    public void setPosition(int position)
    {
        this.position = position;
    }
    
    /**
    * Sets the table index of the ith entry.
    *
    * @param	tableIndex  table index of the ith entry.
    */
    public void setTableIndex(int tableIndex)
    {
        this.tableIndex = tableIndex;
    }

   /**
    * Sets the table index of the ith entry.
    *
    * @param	number  table index at the ith entry.
    */
    public void setTableIndex(String number) throws Exception
    {
        // As with the array index, a parse failure leaves the current table index unchanged.
        this.tableIndex = getIndex(number);
    }
    
    /**
     * Sets the type of the ith entry.
     *
     * @param	type Type of the ith entry.
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Sets the variable array index of the ith entry.
     *
     * @param   varArrayIndex   array index variable of the ith entry.
     */
    public void setVarArrayIndex(String varArrayIndex)
    {
      this.varArrayIndex = varArrayIndex;
    }

    /**
     * Sets the variable table index of the ith entry.
     *
     * @param   varTableIndex   table index variable of the ith entry.
     */
    public void setVarTableIndex(String varTableIndex)
    {
      this.varTableIndex = varTableIndex;
    }

    /**
     * Returns a string representation of the object.
     */
    public String toString()
    {
        // Follows the createPath format but drops type or dimension when either is -1; the Java
        // type follows the type directly after a dot.
        StringBuffer sb = new StringBuffer();

        sb.append(WmPathInfo.SEPARATOR_PATH + WmPathInfo.encodePathName(name));
        // Position is written only when non-negative, unlike getID.
        if (position >= 0)
        {
            sb.append(WmPathInfo.SEPARATOR_LPBRACKET + position + WmPathInfo.SEPARATOR_RPBRACKET);
        }
        if (arrayIndex != WmPathItem.INDEX_NONE)
        {
            sb.append(WmPathInfo.SEPARATOR_LBRACKET +
                      (arrayIndex == WmPathItem.INDEX_VAR ? varArrayIndex : String.valueOf(arrayIndex))
                      + WmPathInfo.SEPARATOR_RBRACKET);
        }
        if (tableIndex != WmPathItem.INDEX_NONE)
        {
            sb.append(WmPathInfo.SEPARATOR_LBRACKET +
                      (tableIndex == WmPathItem.INDEX_VAR ? varTableIndex : String.valueOf(tableIndex))
                      + WmPathInfo.SEPARATOR_RBRACKET);
        }
        if (type != TYPE_ANY)
        {
            sb.append(WmPathInfo.SEPARATOR_TYPE + Integer.toString(type));
        }
		if ( javaType != 0)
		{
			sb.append(WmPathInfo.SEPARATOR_JAVATYPE + Integer.toString(javaType));
		}
        if (dim != DIMENSION_ANY)
        {
            sb.append(WmPathInfo.SEPARATOR_TYPE + Integer.toString(dim));
        }
        if (nsName != null)
        {
            sb.append(WmPathInfo.SEPARATOR_TYPE + nsName);
        }
        return sb.toString();
    }

}
