package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.schema.util.Entry;
import com.wm.util.Destroyable;
import com.wm.util.Showable;

/**
 * A <code>PolyComplexType</code> class stores the properties of contentmodel ITEM element for polyorphism support.
 */
public class PolyComplexType extends WmComplexType implements ComplexType, Entry, Destroyable, Showable, W3CKeys {
    /**
     * Construct an instance of <code>PolyComplexType</code>
     */
    public PolyComplexType() {
    }

    /**
     * @param owner the schema document this complextype is associated with
     * @param data [IData] representing the 'W3C XML Shema XPropertyDoc Schema'
     * @see TypeDef
     *
     * @see WmComplexType#WmComplexType(com.wm.lang.schema.Schema, com.wm.data.IData)
     */
    public PolyComplexType(Schema owner, IData data) {
        // No behaviour is added; every constructor delegates to WmComplexType, so instances differ
        // from it only by class.
        super(owner, data);
    }

    /**
     * Constructor
     * @param ncName a <code>String</code> null if ITEM type is anonymous
     * @see WmComplexType#WmComplexType(java.lang.String)
     */
    public PolyComplexType(String ncName) {
    	super(ncName);
    }

}
