package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.ComplexModel;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;

import java.util.Vector;

/**
 * Base of the particles of a content model (sequence, choice, all, any): each makes a Model of
 * its type with the occurrence given, lets customize fill it in and adds it to the parent space
 * unless it is prohibited (maxOccurs 0).
 */
public abstract class ParticleExp extends Expression
{
    /**
     * Fills in the model from the particle's node. For a model group (sequence, choice, all) the
     * models of the children become the children of the model, and their element declarations
     * go to the parent space.
     */
    void customize(Model model, ElementNode node, XSDWorkspace ws, Space space) throws WMDocumentException
    {
        Space localSpace = new Space();
        // each child is translated under its own identifier
        super.translate(node, ws, localSpace, null);
        Vector models = localSpace.models;
        for (int i = 0, size = models.size(); i < size; i++)
            ((ComplexModel)model).addModel((Model)models.elementAt(i));
        copy(localSpace.elements, space.elements);
    }

    /**
     * @return the Model type this particle creates.
     */
    abstract int getModelType();

    /**
     * Particles of a model group definition are built while it is prepared.
     */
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
        Model model = Model.create(getModelType());
        applyOccurrence(model, node, workspace, baseIdentifier);
        customize(model, node, workspace, parentSpace);
        if (!isProhibited(model))
            parentSpace.models.addElement(model);
    }
}
