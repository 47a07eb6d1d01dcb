package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.ModelGroup;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.State;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

/**
 * A named model group definition (group with a name). symbolize registers it, prepare collects
 * its element declarations and models; the references to it use them.
 */
public class ModelGroupExp extends Expression
{
    public ModelGroupExp()
    {
        setBaseIdentifier("group");
    }

    protected String composeRelativeIdentifier(ElementNode node)
    {
        return composeRelativeIdentifierUsingName(node);
    }

    public void symbolize(ElementNode node, XSDWorkspace workspace, String baseIdentifier)
        throws WMDocumentException
    {
        QName name = QName.create(workspace.getCurrentTargetNamespace(), node.getAttributeValue(null, NAME));
        if (workspace.modelGroups.put(name, new ModelGroup(node)) != null)
            workspace.addError(baseIdentifier, getSource(node), "XSDC-002",
                new LocalizedMessage(XSDCompilerMessageBundle.class,
                    XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA, ""));
    }

    /**
     * The particles of the group translate themselves while the state is CREATING_MODELGROUP.
     */
    public void prepare(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
        spitOut(node, workspace);
        workspace.setState(State.CREATING_MODELGROUP);
        Space localSpace = new Space();
        super.prepare(node, workspace, localSpace, baseIdentifier);
        QName name = QName.create(workspace.getCurrentTargetNamespace(), node.getAttributeValue(null, NAME));
        ModelGroup group = (ModelGroup)workspace.modelGroups.get(name);
        group.addElements(localSpace.elements);
        group.addModels(localSpace.models);
        workspace.reset();
    }

    /**
     * Model groups are built entirely during prepare.
     */
    public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier)
        throws WMDocumentException
    {
    }
}
