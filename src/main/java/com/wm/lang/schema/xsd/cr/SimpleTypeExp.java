package com.wm.lang.schema.xsd.cr;

import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.State;
import com.wm.lang.schema.xsd.Type;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;

/**
 * The simpleType element contains the simpleType component.
 *
 */
public
class SimpleTypeExp extends TypeExp {

    public SimpleTypeExp() {
	super();
	// "simpleType" is used as the base identifier in the messages this expression reports.
	setBaseIdentifier("simpleType");
    }

    /**
     * Marks the type as a simple type.
     */
    void customize(Type type) {
	// Abstraction type 1 is what processBaseDefinition tests for to take the simple-type branch.
	type.setAbstractionType(1);
    }

    /**
     * Overriding the prepare call -- this method is called early.
     */
    public void prepare(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier) throws WMDocumentException {

	// Only translate here when inside a model group or attribute group.

	if (workspace.isCreatingModelGroup() ||
	    workspace.isCreatingAttributeGroup())
	    translate(node, workspace, parentSpace, baseIdentifier);

	return;
    }

    /**
     * Sets the workspace state, translates the children into a local space
     * and adds the resulting simple type, then resets the workspace.
     */
    public void translate(ElementNode node, XSDWorkspace workspace, Space parentSpace, String baseIdentifier) throws WMDocumentException {

	spitOut(node, workspace);

	// The state must be set before the children are translated, so that RestrictionExp.translate
	// takes translateS instead of translateC.
	workspace.setState(State.CREATING_SIMPLETYPE);

	Space localSpace = new Space();

	super.translate(node, workspace, localSpace, baseIdentifier);

	SimpleType type = (SimpleType)localSpace.getType();

	// If no type was produced, nothing is registered or passed up.
	if (type != null)
	    addType(type, node, workspace, localSpace, parentSpace, baseIdentifier);

	// The workspace state is cleared for the next component.
	workspace.reset();
	return;
    }
}
