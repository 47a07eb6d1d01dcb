package com.wm.data;

import com.wm.data.resources.BasicDataBundle;
import com.wm.util.List;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;
import java.util.ResourceBundle;

public class BasicData implements IData, Serializable
{
    static ResourceBundle bundle = ResourceBundle.getBundle ("com.wm.data.resources.BasicDataBundle");

    // this static class member uniquely identifies the serialized fields for BasicData
    static final long serialVersionUID = 932528005360284573L;

    // Serialization version flag
    final int version = 1;


    DataElement       first;
    DataElement       last;
    int               size;
    // Free lists of released cursors and hash cursors
    transient List oldCursors     = new List();
    transient List oldHashCursors = new List();

    private transient boolean recurse_flag = false;  // used to detect recursion in toString

    public IData copy()
    {
        BasicData copy = new BasicData();

        for (DataElement e = first; e != null; e = e.next)
        {
            DataElement e1 = new DataElement(copy, e.key, e.value);
            e1.addToEnd();
        }
        return copy;
    }

    public static IData create()
    {
        return new BasicData();
    }

    /**
    Returns a cursor which is one step before the first element.
    */
    public IDataCursor getCursor()
    {
        return getOldCursor(null);
    }

    private synchronized DataCursor getCursor(DataElement item)
    {
        DataCursor ret = null;

        if (oldCursors != null)
        {
            if (oldCursors.size() > 0) {
                ret = (DataCursor) oldCursors.removeLastElement();
            }
        }
        if (ret == null) {
            ret = new DataCursor(item, this);
        }
        ret.init(item, this);

        return ret;
    }

    /**
    Returns a new HashCursor on this object.
    <P>
    The cursor will initially be homed at the beginning.
    */
    public IDataHashCursor getHashCursor()
    {
        return HashCursor.create(getOldCursor());
    }

    /**
    Creates and returns an IDataIndexCursor for this object.
    */
    public IDataIndexCursor getIndexCursor()
    {
        return IndexCursor.create(getCursor());
    }

    /**
     * Provides a cursor that sees changes as they occur.
     */
    private IDataCursor getNewCursor()
    {
        return getCursor(null);
    }

    private IDataCursor getOldCursor()
    {
        return getOldCursor(null);
    }

    private synchronized OldDataCursor getOldCursor(DataElement item)
    {
        OldDataCursor ret = null;

        if (oldHashCursors != null)
        {
            if (oldHashCursors.size() > 0) {
                ret = (OldDataCursor) oldHashCursors.removeLastElement();
            }
        }
        if (ret == null) {
            ret = new OldDataCursor(item, this);
        }
        ret.init(item, this);

        return ret;
    }

    /**
    Creates and returns a shared cursor on this object.
    */
    public IDataSharedCursor getSharedCursor ()
    {
        return DataSharedCursorEmulator.create(getNewCursor ());
    }


    /**
    Returns a new tree cursor on this object.
    */
    public IDataTreeCursor getTreeCursor()
    {
        return TreeCursor.create(getCursor());
    }

    private Object idataObject(Object value) {
        if (!(value instanceof IData)) {
            if (value instanceof IDataCodable) {
                value = ((IDataCodable) value).getIData();
            } else if (value instanceof IDataPortable) {
                value = ((IDataPortable) value).getAsData();
            }
        }
        return value;
    }

    public String toString()
    {
        if (recurse_flag)
        {   // recursion detected, bail out!
            String recursedMsg = bundle.getString(BasicDataBundle.BASIC_DATA_OBJECT_RECURSED);
            return " >>> " + recursedMsg + " <<< ";
        }
        recurse_flag = true;
        DataElement de = first;
        StringBuffer sb = new StringBuffer();
        sb.append(">>>");
        String labelMsg = bundle.getString(BasicDataBundle.BASIC_DATA_TO_STRING_LABEL);
        sb.append(labelMsg);
        sb.append(":");
        while (de != null)
        {
            sb.append(de.key);
            sb.append("=");
            Object val = de.value;
            if (val instanceof Object[]) {
                Object[] v  = (Object[])val;
                StringBuffer ab = new StringBuffer();
                for(int j = 0; j < v.length; j++) {
                    ab.append("[")
                        .append(j)
                        .append("]")
                        .append(idataObject(v[j]))
                        .append(j < v.length - 1 ? "," : "");
                }
                val = ab.toString();
            }
            sb.append(idataObject(val));
            de = de.next;
            if (de == null)
                break;
            sb.append(",");
        }
        sb.append("<<<");
        recurse_flag = false;
        return sb.toString();
    }
}
