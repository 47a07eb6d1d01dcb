/*
 * Builds named attribute groups in two passes. symbolize registers an empty AttributeGroup under
 * the target namespace and name. prepare later fills that same object with what the child
 * attribute, attribute-reference and group-reference handlers put into a fresh Space while the
 * workspace is in the attribute-group state. translate does nothing, so a group's contents are
 * settled during prepare.
 */
package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.xsd.AttributeGroup;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.State;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.Vector;

public class AttributeGroupExp extends Expression {

    public AttributeGroupExp() {
        setBaseIdentifier("attributeGroup");
    }

    protected String composeRelativeIdentifier(ElementNode xsdElement) {
        return composeRelativeIdentifierUsingName(xsdElement);
    }

    public void prepare(ElementNode xsdElement, XSDWorkspace ws, Space iSpace, String schemaFamilyName)
    throws WMDocumentException {
        spitOut(xsdElement, ws);
        // The state must be set before the child pass, because the shown child handlers only
        // contribute during prepare when the workspace reports that it is creating an attribute
        // group.
        ws.setState(State.CREATING_ATTRIBUTEGROUP);
        Space localiSpace = new Space();
        super.prepare(xsdElement, ws, localiSpace, schemaFamilyName); // Absolutely necessary - sub-components use super.prepare

        QName qName = QName.create(ws.getCurrentTargetNamespace(), xsdElement.getAttributeValue(null, NAME));
        // Relies on symbolize having already stored a group under this same name. The entries
        // copied in may be WmAttribute objects or, from group references, whole AttributeGroup
        // objects.
        AttributeGroup ag = (AttributeGroup) ws.attrGroups.get(qName);
        Vector attributes = localiSpace.attributes;
        int n = attributes.size();
        for ( int i = 0; i < n; i++ )
            ag.add(attributes.elementAt(i));

        		ws.reset();
    }

    public void symbolize(ElementNode xsdElement, XSDWorkspace ws, String schemaFamilyName)
    throws WMDocumentException {
        QName qName = QName.create(ws.getCurrentTargetNamespace(), xsdElement.getAttributeValue(null, NAME));
        AttributeGroup newAttrGroup = new AttributeGroup();
        // put replaces any earlier group of the same name, so the later definition is kept and
        // XSDC-002 is reported.
        Object oldAttrGroup = ws.attrGroups.put(qName, newAttrGroup);
        if ( oldAttrGroup != null )
            ws.addError(schemaFamilyName, getSource(xsdElement),
            "XSDC-002",
                new LocalizedMessage(
                    XSDCompilerMessageBundle.class,
                    XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA, "")); // duplicate attribute group name
    }

    public void translate(ElementNode xsdElement, XSDWorkspace xSSpace, Space iSpace, String schemaFamilyName)
    throws WMDocumentException {
    }
}
