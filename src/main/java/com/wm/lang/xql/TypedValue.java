package com.wm.lang.xql;

/**
 * value holder used during expression evaluation to keep track of
 * the results of the evaluation. It performs value storage and retrieval.
 */
public final class TypedValue {

    // Constants that describe the namespace of all possible types of value.

    public static final int TYPE_UNKNOWN	= -1;
    /**
     * These values are also indices into typeStrings. Values 0 to 4 are also the row and column
     * numbers of Typecaster's table, so renumbering one means reordering both.
     */
    public static final int TYPE_BOOLEAN	= 0;
    public static final int TYPE_INTEGER	= 1;
    public static final int TYPE_FLOAT		= 2;
    public static final int TYPE_STRING		= 3;
    public static final int TYPE_LONG		= 4;
    public static final int TYPE_NODE		= 5;
    public static final int TYPE_ATTRIBUTE	= 6;

    /**
     * Only the first NUM_PRIMITIVES types have typecasters, and this is the row width of
     * Typecaster's table. NUM_TYPES equals typeStrings.length.
     */
    public static final int NUM_PRIMITIVES = 5;
    public static final int NUM_TYPES = 7;

    public static final String [] typeStrings = {
        new String("BOOLEAN"),
        new String("INTEGER"),
        new String("FLOAT"),
        new String("STRING"),
        new String("LONG"),
        new String("NODE"),
        new String("ATTRIBUTE")
    };

    // Typed values for different types.

    boolean booleanValue;
    /**
     * There is one field per type. Each setter writes only its own field, so the others keep
     * whatever they held before.
     */
    int integerValue;
    float floatValue;
    long longValue;
    String stringValue;
    Object nodeValue;
    
    /**
     * Retrieve the boolean value.
     */
    boolean getBoolean()
    {
        return booleanValue;
    }

    /**
     * Retrieve the float value.
     */
    float getFloat()
    {
        return floatValue;
    }

    /**
     * Retrieve the long value.
     */
    long getLong()
    {
        return longValue;
    }

    /**
     * Retrieve the integer value.
     */
    int getInteger()
    {
        return integerValue;
    }

    /**
     * Retrieve the String value.
     */
    String getString()
    {
        return stringValue;
    }

    /**
     * Retrieve the node value.
     */
    Object getNode()
    {
        return nodeValue;
    }
    
    /**
     * Get the String that describes the given type.
     */    
    static String getTypeString(int type)
    {
        // TYPE_UNKNOWN and any other out-of-range value get "UNKNOWN" instead of an exception.
        if (type < 0 || type >= typeStrings.length)
        {
            return "UNKNOWN";
        }
        else
        {
            return typeStrings[type];
        }
    }

    /**
     * Set the boolean value.
     */
    void setBoolean(boolean booleanValue)
    {
        this.booleanValue = booleanValue;
    }

    /**
     * Set the float value.
     */
    void setFloat(float floatValue)
    {
        this.floatValue = floatValue;
    }

    /**
     * Set the integer value.
     */
    void setInteger(int integerValue)
    {
        this.integerValue = integerValue;
    }

    /**
     * Set the long value.
     */
    void setLong(long longValue)
    {
        this.longValue = longValue;
    }

    /**
     * Set the node value.
     */
    void setNode(Object nodeValue)
    {
        this.nodeValue = nodeValue;
    }

    /**
     * Set the String value.
     */
    void setString(String stringValue)
    {
        this.stringValue = stringValue;
    }

    /**
     * Set the value held for the given type.
     */
    void setValue(int type, Object value)
    {
        // The value must be the wrapper for the type, otherwise a ClassCastException is thrown.
        // Null throws NullPointerException for the primitive types but is stored for STRING, NODE
        // and ATTRIBUTE. NODE and ATTRIBUTE share nodeValue. Any other type, including
        // TYPE_UNKNOWN, changes nothing.
        switch(type)
        {
        case TYPE_BOOLEAN:
            booleanValue = ((Boolean)value).booleanValue();
            break;
        case TYPE_INTEGER:
            integerValue = ((Integer)value).intValue();
            break;
        case TYPE_FLOAT:
            floatValue = ((Float)value).floatValue();
            break;
        case TYPE_STRING:
            stringValue = (String)value;
            break;
        case TYPE_LONG:
            longValue = ((Long)value).longValue();
            break;
        case TYPE_NODE:
        case TYPE_ATTRIBUTE:
            nodeValue = value;
            break;
        }
    }
    
}
