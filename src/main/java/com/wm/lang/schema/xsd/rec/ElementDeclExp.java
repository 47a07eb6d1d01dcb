package com.wm.lang.schema.xsd.rec;

import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;

/**
 * An element declaration of the 2001 namespace, which spells nullable as nillable.
 */
public class ElementDeclExp extends com.wm.lang.schema.xsd.cr.ElementDeclExp
{
    protected String getNillable(ElementNode node)
        throws WMDocumentException
    {
        return node.getAttributeValue(null, NILLABLE);
    }
}
