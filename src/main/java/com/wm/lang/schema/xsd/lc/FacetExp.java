package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;

/**
 * A facet of a simple type: its value is kept in the workspace under the facet's name until
 * the enclosing type definition applies the facets.
 */
public class FacetExp extends Expression
{
    public FacetExp()
    {
        setBaseIdentifier("facet");
    }

    public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        String value = node.getAttributeValue(null, VALUE);
        if (value != null)
            workspace.facets.put(node.getLocalName().toString(), value);
    }
}
