package com.wm.lang.schema.xsd.cr;

import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;

/**
 * simpleContent and complexContent: the restriction or extension inside fills the space of
 * the enclosing complex type. A mixed complexContent makes its content mixed.
 */
public class ContentExp extends Expression
{
    public ContentExp()
    {
        setBaseIdentifier("content");
    }

    public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        spitOut(node, workspace);
        if (retrieveMixed(node))
            parentSpace.mixed = true;
        super.translate(node, workspace, parentSpace, baseIdentifier);
    }
}
