/*
 * Placeholder for an array element whose value is referenced by ID and supplied later. Once the
 * target array and slot are set, setValue stores the resolved object into that slot, while the
 * field and accessor are only held for callers.
 */
package com.wm.soap.coder;

import com.wm.lang.ns.NSField;
import com.wm.util.Name;
import com.wm.util.QName;

class SoapArrayElementForwardRef implements SoapForwardRef {
    private NSField _field;
    private Name _id;
    private Object[] _objectArray;
    private int _offset;
    private QName accessor;

    SoapArrayElementForwardRef(Name id) {
        _id = id;
    }

    public QName getAccessor() {
        return accessor;
    }

    public NSField getField() {
        return _field;
    }

    public Name getID() {
        return _id;

    }

    public void setAccessor(QName accessor) {
        this.accessor = accessor;
    }

    public void setField(NSField fld) {
        _field = fld;
    }

    public void setObjectArray(Object[] objectArray) {
        _objectArray = objectArray;
    }

    public void setOffset(int offset) {
        _offset = offset;
    }

    /**
     * Requires setObjectArray first; an offset equal to or past the length, such as offset 3 in an
     * array of length 3, raises SoapCoderException instead of storing anything.
     */
    public void setValue(Object o) throws SoapCoderException {
        if (_objectArray == null) {
            throw new SoapCoderException(new StringBuffer("HREF ").append(_id).append(" array is null call setObjectArray").toString());
        }
        if (_objectArray.length <= _offset) {
            throw new SoapCoderException(new StringBuffer("HREF array id:").append(_id).append(" offset").append(_offset).append(" out of range:").append(_objectArray.length).toString());
        }
        _objectArray[_offset] = o;
    }

    /**
     * The array is printed with Object's default text, which identifies the array rather than
     * listing its contents.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ID:'");
        sb.append(_id);
        sb.append("' oa:");
        sb.append(_objectArray);
        sb.append(" offset:");
        sb.append(_offset);
        return sb.toString();
    }
}
