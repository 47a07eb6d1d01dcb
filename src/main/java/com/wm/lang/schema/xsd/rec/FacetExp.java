package com.wm.lang.schema.xsd.rec;

import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;

/**
 * A single-valued facet of the 2001 namespace: kept in the workspace as a Constraint, fixed
 * when the facet says fixed="true", until the enclosing restriction applies it.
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
        String name = node.getLocalName().toString();
        String value = node.getAttributeValue(null, VALUE);
        Constraint facet = Constraint.create(name, new String[] {value}, "true".equals(node.getAttributeValue(null, FIXED)));
        if (value != null && facet != null)
            workspace.facets.put(name, facet);
    }
}
