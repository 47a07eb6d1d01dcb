/*
 * Resolves an element reference inside a content model. The ref attribute becomes a QName, which
 * is reported if no element is declared under it. A global Model carrying the occurrence and a
 * WmElementRef then go to the parent space together. During prepare this happens only while a
 * model group is being created.
 */
package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.Model;
import com.wm.lang.schema.WmElementRef;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

/**
 * A reference to a global element declaration inside a content model: a WmElementRef and the
 * Model of its occurrence go to the parent space.
 */
public class ElementRefExp extends Expression
{
    public ElementRefExp()
    {
        setBaseIdentifier("element");
    }

    protected String composeRelativeIdentifier(ElementNode node)
    {
        // The identifier comes from the ref attribute, since a reference carries no name of its
        // own.
        return composeRelativeIdentifierUsingRef(node);
    }

    public void prepare(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        if (workspace.isCreatingModelGroup())
            translate(node, workspace, parentSpace, baseIdentifier);
    }

    public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        spitOut(node, workspace);
        // The lookup below depends on element declarations having been registered in
        // workspace.elementDecls before translate runs; a missing one is logged as XSDC-004 but
        // translation goes on.
        QName name = computeQName(node.getAttributeValue(null, REF), node, workspace, baseIdentifier);
        // The reference is kept even when undeclared, as for attribute references.
        if (!workspace.elementDecls.containsKey(name))
            workspace.addError(baseIdentifier, getSource(node), "XSDC-004",
                new LocalizedMessage(XSDCompilerMessageBundle.class,
                    XSDCompilerMessageBundle.MESSAGE_MISSING_DECLARATION, ""));
        Model model = Model.create(name);
        model.setGlobal(true);
        applyOccurrence(model, node, workspace, baseIdentifier);
        // A prohibited occurrence adds neither the model nor the reference, so the models and
        // elements of the space stay paired.
        if (!isProhibited(model))
        {
            parentSpace.models.addElement(model);
            parentSpace.elements.addElement(new WmElementRef(name));
        }
    }
}
