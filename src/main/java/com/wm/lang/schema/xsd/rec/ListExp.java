/*
 * Makes list simple types of the 2001 namespace by building a datatypev2 WmList.
 */
package com.wm.lang.schema.xsd.rec;

import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmList;

/**
 * A list simple type of the 2001 namespace.
 */
public class ListExp extends com.wm.lang.schema.xsd.cr.ListExp
{
    /**
     * The item type must be a datatypev2 Datatype, or the cast throws ClassCastException.
     */
    protected SimpleType createList(SimpleType itemType)
    {
        return new WmList((Datatype)itemType);
    }
}
