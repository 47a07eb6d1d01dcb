/*
 * Placeholder that resolves a reference into an IData through a cursor given at construction,
 * rather than into an array slot.
 */
package com.wm.soap.coder;

import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.util.Name;
import com.wm.util.QName;

class SoapObjectForwardRef implements SoapForwardRef {
    private NSField field;
    private Name id;
    private IDataCursor ic;
    private QName accessor;

    SoapObjectForwardRef(Name id, IDataCursor ic) {
        this.ic = ic;
        this.id = id;
    }

    public QName getAccessor() {
        return accessor;
    }

    public NSField getField() {
        return this.field;
    }

    public Name getID() {
        return id;
    }

    public void setAccessor(QName accessor) {
        this.accessor = accessor;
    }

    public void setField(NSField fld) {
        field = fld;

    }

    /**
     * Moves the cursor one entry forward and writes the value there; if no entry follows, nothing
     * is written and no error is raised. A null cursor raises SoapCoderException naming the ID.
     */
    public void setValue(Object o) throws SoapCoderException {
        if (ic == null) {
            throw new SoapCoderException(new StringBuffer("HREF IDataCursor is null for ID:").append(id).toString());
        }
        if (ic.next()) {
            ic.setValue(o);
        }

    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ID:'");
        sb.append(id);
        sb.append("' cursor:");
        sb.append(ic);
        return sb.toString();
    }
}
