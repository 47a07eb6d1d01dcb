/*
 * Builds an attribute wildcard: captureAny fills an Any model from the node, the model is wrapped
 * in an AnyAttribute, and that is appended to the parent space's attributes.
 */
package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.Any;
import com.wm.lang.schema.AnyAttribute;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;

/**
 * An attribute wildcard: an AnyAttribute whose model holds the namespaces and processing it
 * accepts.
 */
public class AnyAttributeExp extends Expression
{
    public AnyAttributeExp()
    {
        setBaseIdentifier("anyAttribute");
    }

    public void prepare(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        // During prepare the wildcard is built only while an attribute group is being created; in
        // any other state prepare does nothing.
        if (workspace.isCreatingAttributeGroup())
            translate(node, workspace, parentSpace, baseIdentifier);
    }

    public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        spitOut(node, workspace);
        Any wildcard = Any.createAny(1, 1);
        captureAny(wildcard, node, workspace);
        AnyAttribute attribute = new AnyAttribute();
        attribute.setModel(wildcard);
        // Appended rather than merged, so two wildcards in one space both remain.
        parentSpace.attributes.addElement(attribute);
    }
}
