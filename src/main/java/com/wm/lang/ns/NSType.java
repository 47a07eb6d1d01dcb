package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;

/**
 * Wraps a single type string, persisted under the "type_name" key.
 */
public class NSType implements IDataPortable
{
    public static final String UNKNOWN = "unknown";
    
    String type;

    static final String KEY_TYPE_NAME = "type_name";

    /**
     * Starts as UNKNOWN, not null.
     */
    public NSType()
    {
        super();
        type = UNKNOWN;
    }

    /**
     * Constructor.
     * 
     * @param type  the type string
     */
    protected NSType(String type)
    {
        super();
        this.type = type;
    }

    /**
     * Creates an empty NSType object.
     * 
     * @return   the created NSType.
     */
    public static NSType create()
    {
        return new NSType(UNKNOWN);
    }

    /**
     * Creates an NSType for the string specified by <code>type</code>.
     * 
     * @param type  the type string
     * @return   the created NSType.
     */
    public static NSType create(String type)
    {
        return new NSType(type);
    }

    /**
     * Compares the type object specified by <code>type</code> 
     * with this object.
     * 
     * @param type   the NSType object to be compared.
     * @return <code>true</code> if the argument represents an NSType object
     *            with the same type information as this object, or if the
     *            argument is <code>null</code> and this object has no type;
     *            <code>false</code> otherwise.
     */
    public boolean equals(NSType type)
    {
        // A null argument matches only when this type string is itself null; otherwise the
        // comparison is by string value.
        if (type != null)
        {
            return equals(type.getValue());
        }
        else
        {
            return this.type == null;
        }
    }

    /**
     * Compares the type string specified by <code>type</code> 
     * with this string.
     * 
     * @param type   the type string to be compared.
     * @return <code>true</code> if the argument has the same information
     *            as this type string, or if both are <code>null</code>;
     *            <code>false</code> otherwise.
     */
    public boolean equals(String type)
    {
        String  t = getValue();
        
        // Both null compare equal; null against non-null is false.
        if (t == null && type == null)
            return true;
        
        return type != null && type.equals(t);
    }

    public IData getAsData()
    {
        IData values = IDataFactory.create();
        IDataCursor ic = values.getCursor();
        ic.insertAfter(KEY_TYPE_NAME, type);
        ic.destroy();

        return values;
    }
    
    /**
     * Returns the type string.
     * 
     * @return  the type string
     */
    public String getType()
    {
        return type;
    }

    /**
     * Same field as getType; setValue and setType also write the same field.
     */
    public String getValue()
    {
        return type;
    }

    public void setFromData(IData values)
    {
        IDataCursor ic = values.getCursor();
        type = IDataUtil.getString(ic, KEY_TYPE_NAME);
        ic.destroy();
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    public void setValue(String value)
    {
        this.type = value;
    }

    /**
     * Returns null when the type string is null.
     */
    public String toString()
    {
        return getValue();
    }
}
