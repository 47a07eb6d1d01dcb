package com.wm.lang.schema.xsd.cr;

import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;

/**
 * An element declaration of the 2000 namespaces, which name the substitution group head with a
 * substitutionGroup attribute.
 */
public class ElementDeclExp extends com.wm.lang.schema.xsd.lc.ElementDeclExp
{
    protected String getSubstitutionGroup(ElementNode node)
        throws WMDocumentException
    {
        return node.getAttributeValue(null, SUBSTITUTION_GROUP);
    }
}
