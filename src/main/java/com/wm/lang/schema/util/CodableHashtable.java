package com.wm.lang.schema.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Showable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CodableHashtable extends Hashtable implements ValuesCodable, Showable, IDataPortable {
    /**
     * Key of the table.
     */
    public static final String KEY_TABLE = "table";
    /**
     * Class name key for the entry.
     */
    public static final String KEY_JAVA_CLASS = "classname";

    /**
     * Table constructor.
     */
    public CodableHashtable() {
        super();
    }

    /**
     * Table constructor.
     * @param size
     */
    public CodableHashtable(int size) {
        super(size);
    }

    /**
     * Table constructor.
     * @param size
     * @param loadFactor
     */
    public CodableHashtable(int size, float loadFactor) {
        super(size, loadFactor);
    }

    /**
     * Table constructor.
     * @param idata
     */
    public CodableHashtable(IData idata) {
        this();
        if (idata != null)
            setFromData(idata);
    }

    /**
     * Called before attempting to deserialize a java object from the
     * Values encoding. This method can be implemented by a sublcass. Note
     * that Values is a WebM service's wire format for encoding an object.
     * The method is provided for two reasons. It can be helpful when special
     * customization is needed for the object that is about to deserialized.
     * In particular, some objects are are constructed with knowledge of
     * other objects. In other words, they may require part or all of their
     * construction data to be already available before they too can be
     * successfully constructed. This method allows the element to be passed
     * to another object prior to deserialization.
     *
     * <p>It is also possible to use this method to reject certain class
     * types, such as those which do not implement ValuesCodable.
     * @param obj java object about to be deserialized using the Values
     * information
     */
    public void customize(Object obj) {
        // No action by default.
    }

    /**
     * Gets the table as the IData.
     */
    public IData getAsData() {
        IDataCursor idc = null;
        IData idata = null;
        // create the container for the several records
        Vector records = new Vector();
        // add each element
        Enumeration en = elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof IDataPortable) {
                IDataPortable idp = (IDataPortable) obj;
                idata = idp.getAsData();
                // place the java class of the output
                idc = idata.getCursor();
                IDataUtil.put(idc, KEY_JAVA_CLASS, obj.getClass().getName());
                idc.destroy();
                // add to the list
                records.addElement(idata);
            }
        }
        Object[][] content = {{KEY_TABLE, records}};
        return IDataFactory.create(content);
    }

    /**
     * Gets the table as the Values.
     */
    public Values getValues() {
        // create the container for the several records
        Vector records = new Vector();
        // add each element
        Enumeration en = elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof ValuesCodable) {
                ValuesCodable vc = (ValuesCodable) obj;
                Values v = vc.getValues();
                v.put(KEY_JAVA_CLASS, obj.getClass().getName());
                records.addElement(v);
            }
        }
        Object[][] content = {{KEY_TABLE, records}};
        return new Values(content);
    }

    /**
     * (non-Javadoc)
     * @see com.wm.util.Showable#getView()
     */
    public synchronized Values getView() {
        int size = this.size();
        if (size < 1) return null;
        // create the container for the several records
        Values[] mContainer = new Values[size];
        // add each element
        Enumeration en = elements();
        int i = 0;
        while (en.hasMoreElements()) {
            Showable s = (Showable) en.nextElement();
            mContainer[i++] = s.getView();
        }
        Object[][] content = {{KEY_TABLE, mContainer}};
        return new Values(content);
    }

    /**
     * Utility method for extracting the dictated table from
     * the IData.
     * @param data
     * @return the table of objects
     */
    public static IData[] retrieveIDataArray(IData data) {
        if (data == null) return null;
        IData[] ary = null;
        IDataCursor idc = data.getCursor();
        Object obj = IDataUtil.get(idc, KEY_TABLE);
        if (obj instanceof Vector) {
            Vector v = (Vector) obj;
            ary = new IData[v.size()];
            v.copyInto(ary);
        } else {
            ary = (IData[]) obj;
        }
        idc.destroy();
        return ary;
    }

    /**
     * Utility method for extracting the dictated table from
     * the Values.
     * @param data
     * @return the table of objects
     */
    public static Values[] retrieveValuesArray(Values data) {
        if (data == null) return null;
        return data.getValuesArray(KEY_TABLE);
    }

    /**
     * Deserializes a table of Hashtable entries from an IData encoding.
     * @param data
     */
    public void setFromData(IData data) {
        // remove all old entries from this table
        this.clear();
        IDataCursor idc = data.getCursor();
        Object obj = IDataUtil.get(idc, KEY_TABLE);
        idc.destroy();
        if (obj == null || !(obj instanceof Vector)) {// not supported
            return;
        }
        Vector v = (Vector) obj;
        Object ch = null;
        IData idata = null;
        Object mObj = null;
        IDataCursor idc1 = null;
        IDataPortable idp = null;
        String key = null;
        Class cl = null;
        int size = v.size();
        for (int i = 0; i < size; i++) {// all entries
            ch = v.elementAt(i);
            if (ch == null || !(ch instanceof IData)) // malformed data
                continue;
            idata = (IData) ch;
            // retrieve the key name
            idc1 = idata.getCursor();
            key = (String) IDataUtil.get(idc1, KEY_JAVA_CLASS);
            idc1.destroy();
            if (key == null) continue;// malformed data
            try {// use the key to determine the known type
                cl = Class.forName(key);
                mObj = cl.newInstance();
                customize(mObj);
                // determine the method of population
                if (mObj instanceof IDataPortable) {
                    idp = (IDataPortable) mObj;
                    idp.setFromData(idata);
                } else if (mObj instanceof ValuesCodable) {
                    ((ValuesCodable) mObj).setValues(Values.use(idata));
                }
                // add to the group
                if (mObj instanceof Entry)
                    ((Entry) mObj).addTo(this);
            } catch (Exception exception) {// not added to the table
            }
        }
    }

    /**
     * Restores an anchor table (Hashtable) from Values form.
     * Any pre-existing entries will first be removed.
     * @param v wrapper object to sugar code
     */
    public void setValues(Values v) {
        this.clear();
        Object obj = v.get(KEY_TABLE);
        if (obj == null || !(obj instanceof Vector)) {
            return;
        }
        Vector data = (Vector) obj;
        Object ch = null;
        Values values = null;
        Object mObj = null;
        ValuesCodable vc;
        String key = null;
        Class cl = null;
        for (int i = 0, size = data.size(); i < size; i++) {
            ch = data.elementAt(i);
            if (ch == null || !(ch instanceof Values)) // malformed data
                continue;
            values = (Values) ch;
            // retrieve the key name
            key = values.getString(KEY_JAVA_CLASS);
            if (key == null) continue;// malformed data
            try {// use the key to determine the known type
                cl = Class.forName(key);
                mObj = cl.newInstance();
                customize(mObj);
                // determine the method of population
                if (mObj instanceof ValuesCodable) {
                    vc = (ValuesCodable) mObj;
                    vc.setValues(values);
                }
                // add to the group if possible
                if (mObj instanceof Entry)
                    ((Entry) mObj).addTo(this);
            } catch (Exception exception) {// not added to the table
            }
        }
    }
}
