package com.wm.lang.schema.xsd;

import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.util.HashSet;

import java.util.Vector;

/**
 * What the translation of one schema construct collects for its parent: the attributes
 * (WmAttribute or AttributeGroup), the elements (WmElement), the content models (Model), the
 * names of prohibited attributes (QName), whether the content is mixed, the type defined and
 * the names of the types it derives from.
 */
public class Space
{
    public Vector attributes = new Vector();
    public Vector elements = new Vector();
    public Vector models = new Vector();
    public Vector prohibited = new Vector();
    public boolean mixed;
    public HashSet typeHeirarchy = new HashSet();

    TypeDef _type;

    /**
     * @return the type put last, or null.
     */
    public TypeDef getType()
    {
        return _type;
    }

    public void put(TypeDef type)
    {
        _type = type;
    }
}
