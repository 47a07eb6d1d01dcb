/*
 * Common contract for placeholders that carry an ID, an accessor and a field, and that receive the
 * referenced object later through setValue, which may throw SoapCoderException.
 */
package com.wm.soap.coder;

import com.wm.lang.ns.NSField;
import com.wm.util.Name;
import com.wm.util.QName;

interface SoapForwardRef {
    public QName getAccessor();

    public NSField getField();

    public Name getID();

    public void setAccessor(QName accessor);

    public void setField(NSField fld);

    public void setValue(Object o) throws SoapCoderException;
}
