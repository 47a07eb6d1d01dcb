package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/**
 * Represents a type and subtype of a service in Namespace.  
 *
 * @see NSService
 */
public class NSServiceType extends NSType {
    
    // debug flag
    static final boolean debug = false;

    // service subtype
    String subtype;
    
    // constants for well-known service types 
    public static final String SVC_JAVA = "java";
    /**
     * type must be non-null for isFlowService, isJavaService and isSpecService. setFromData can
     * leave it null when the key is missing.
     */
    public static final String SVC_FLOW = "flow";
    public static final String SVC_SPEC = "spec";

    // constants for well-known service subtypes 
    public static final String SVCSUB_UNKNOWN = "unknown";
    /**
     * SVCSUB_UNKNOWN is also the fallback for a missing type, not only for a missing subtype.
     */
    public static final String SVCSUB_DEFAULT = "default";
    public static final String SVCSUB_C = "c";
    public static final String SVCSUB_WS = "webservice";
    public static final String SVCSUB_WEBTAP = "webtap";
    
    // constants for namespace type nodes
    /** key in data: <b>svc_type</b>. */
    public static final String KEY_NSS_TYPE                       = "svc_type";
    /** key in data: <b>svc_subtype</b>. */
    public static final String KEY_NSS_SUBTYPE                    = "svc_subtype";

    /**
     * Construct a default NSServiceType object for deferred initialization.
     */
    public NSServiceType() {
        // type and subtype stay null until setValue or setFromData fills them.
        super();
    }

    /**
     * Protected constructor to create a NSServiceType without a subtype.
     *
     * @param   type    the service type.
     */
    protected NSServiceType(String type) {
        super(type);
    }

    /**
     * Protected constructor to create a NSServiceType.
     *
     * @param   type    the service type.
     * @param   subtype the service subtype
     */
    protected NSServiceType(String type, String subtype) {
        super(type);
        this.subtype = subtype;
    }

    /**
     * Create an instance of this class from IDataCursor
     *
     * @param   c   IDataCursor where this object data starts
     * @return  a new instance of this class
     */
    public static NSServiceType create(IDataCursor c) {
        String type = IDataUtil.getString(c, KEY_NSS_TYPE);
        String subtype = IDataUtil.getString(c, KEY_NSS_SUBTYPE);
        // Missing keys become "unknown", so an instance from this factory never has a null type or
        // subtype.
        return new NSServiceType(type != null ? type : SVCSUB_UNKNOWN, subtype != null ? subtype : SVCSUB_UNKNOWN);
    }
    /**
     * Create an instance of this class from Values.
     *
     * @param   values  the Values to be converted to the object to be created
     * @return  a new instance of this class
     */
    public static NSServiceType create(Values values) {
        String type = null;
        String subtype = null;
        // A null Values is accepted and gives "unknown"/"unknown".
        if (values != null) {
            type = values.getString(KEY_NSS_TYPE);
            subtype = values.getString(KEY_NSS_SUBTYPE);
        }
        return new NSServiceType(type != null ? type : SVCSUB_UNKNOWN, subtype != null ? subtype : SVCSUB_UNKNOWN);
    }
    /**
     * Create an NSServiceType item.
     *
     * @param type      the service type.
     * @param subtype   the service subtype.
     *
     * @return      a new instance of this class.
     */
    public static NSServiceType create(String type, String subtype) {
        // No defaulting happens here, so null arguments are kept as null.
        return new NSServiceType(type, subtype);
    }
    
    //////////////////////////////////////////////////////////////////////
    // public and protected methods
    //////////////////////////////////////////////////////////////////////
    
    /**
     * {@inheritDoc}
     */
    public IData getAsData() {
        IData values = IDataFactory.create();
        IDataCursor ic = values.getCursor();
        // Nulls are written as "unknown". After a round trip, a null subtype reads back as
        // "unknown", and subtypeEquals(null) then returns false.
        ic.insertAfter(KEY_NSS_TYPE, type == null ? SVCSUB_UNKNOWN : type);
        ic.insertAfter(KEY_NSS_SUBTYPE, subtype == null ? SVCSUB_UNKNOWN : subtype);
        ic.destroy();
        return values;
    }

    /**
     * Get this NSServiceType's subtype.
     *
     * @return this NSServiceType's subtype.
     * @see #setSubtype(String)
     * @see #subtypeEquals(String)
     */
    public String getSubtype() {
        return subtype;
    }

    /**
     * {@inheritDoc}
     */
    public String getValue() {
        if (subtype != null) {
            // The result looks like "java/default". String.valueOf makes a null type print as
            // "null" instead of throwing.
            return new StringBuffer(String.valueOf(type)).append("/").append(subtype).toString();
        }
        else {
            return type;
        }
    }
    
    /**
     * Checks if this is a flow-based service.
     *
     * @return  <b>true</b> if this is a <b>flow</b> service.
     */
    public boolean isFlowService() {
        return type.equals(SVC_FLOW);
    }
    
    /**
     * Checks if this is a Java-based service.
     *
     * @return  <b>true</b> if this is a <b>java</b> service.
     */
    public boolean isJavaService() {
        return type.equals(SVC_JAVA);
    }

    /**
     * Checks if this is a specification-based service.
     *
     * @return  <b>true</b> if this is a <b>spec</b> service.
     */
    public boolean isSpecService() {
        return type.equals(SVC_SPEC);
    }
    
    /**
     * {@inheritDoc}
     */
    public void setData(IDataCursor c) {
        // This appends at the cursor's position; NSService.getAsData relies on it to place the
        // type keys after the node data.
        c.insertAfter(KEY_NSS_TYPE, type == null ? SVCSUB_UNKNOWN : type);
        c.insertAfter(KEY_NSS_SUBTYPE, subtype == null ? SVCSUB_UNKNOWN : subtype);
    }

    /**
     * {@inheritDoc}
     */
    public void setFromData(IData values) {
        // Unlike create, this does no defaulting, so a missing key sets the field to null.
        IDataCursor ic = values.getCursor();
        type = IDataUtil.getString(ic, KEY_NSS_TYPE);
        subtype = IDataUtil.getString(ic, KEY_NSS_SUBTYPE);
        ic.destroy();
    }
    
    /**
     * Set the subtype of this NSServiceType.
     *
     * @param subtype   the new subtype of this NSServiceType.
     * @see #getSubtype()
     * @see #subtypeEquals(String)
     */
    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setValue(String value) {
        if (value != null) {
            // The split is at the first '/'. For example, "flow/a/b" gives type "flow" and subtype
            // "a/b", and "java/" gives subtype "". Without a slash the subtype is left unchanged,
            // and a null value changes nothing.
            int idx = value.indexOf('/');
            if (idx > -1) {
                type = value.substring(0, idx);
                subtype = value.substring(idx + 1, value.length());
            }
            else {
                type = value;
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void setValues(Values values) {
        values.put(KEY_NSS_TYPE, type == null ? SVCSUB_UNKNOWN : type);
        values.put(KEY_NSS_SUBTYPE, subtype == null ? SVCSUB_UNKNOWN : subtype);
    }
    
    /**
     * Checks whether this NSServiceType's subtype is equal to the given subtype.
     * Two null subtypes are considered equal.
     *
     * @param subtype   service subtype to compare.
     * @return  <b>true</b> if the given subtype is equal to the subtype of this NSServiceType.
     * @see #getSubtype()
     */
    public boolean subtypeEquals(String subtype) {
        // This is null-safe on both sides; a null argument matches only a null subtype.
        return (subtype == null && this.subtype == null) || (subtype != null && subtype.equals(this.subtype));
    }    
}
