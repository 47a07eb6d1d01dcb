/*
 * Builds unions of the 2001 namespace; the inherited translate calls createUnion only when inline
 * members exist.
 */
package com.wm.lang.schema.xsd.rec;

import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmUnion;

/**
 * A union simple type of the 2001 namespace.
 */
public class UnionExp extends com.wm.lang.schema.xsd.cr.UnionExp
{
    /**
     * Every member must be a datatypev2 Datatype, or the array copy throws ArrayStoreException.
     */
    protected SimpleType createUnion(SimpleType[] members)
    {
        Datatype[] types = new Datatype[members.length];
        System.arraycopy(members, 0, types, 0, members.length);
        return new WmUnion(types);
    }
}
