/*
 * Resolves a reference to a named attribute group in two situations. Inside an attribute group
 * definition, prepare adds the referenced AttributeGroup object itself to the space, which nests
 * one group in another. Inside a complex type, translate instead adds a new WmAttribute for each
 * attribute of the group. In any other state both methods do nothing, and a name not found in the
 * workspace's group table is reported as XSDC-003.
 */
package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.xsd.AttributeGroup;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.Enumeration;

/*
 * This class handles references to attribute groups. The referenced group is
 * looked up by name and its attributes are added to the referencing space.
 */

public class AttributeGroupRefExp extends Expression {

    public AttributeGroupRefExp() {
        setBaseIdentifier("attributeGroup");
    }

    protected String composeRelativeIdentifier(ElementNode xsdElement) {
        return composeRelativeIdentifierUsingRef(xsdElement);
    }

    public void prepare(ElementNode xsdElement, XSDWorkspace ws, Space iSpace, String schemaFamilyName)
    throws WMDocumentException {
        if ( ws.isCreatingAttributeGroup() ) {
            // The ref value is turned into a namespace-qualified name so it can be compared with
            // the keys that AttributeGroupExp.symbolize stores under the target namespace.
            QName qName = computeQName(xsdElement.getAttributeValue(null, REF),
                                       xsdElement, ws, schemaFamilyName);
            AttributeGroup ag = (AttributeGroup) ws.attrGroups.get(qName);
            if ( ag != null )
                iSpace.attributes.addElement(ag);
            else
                ws.addError(schemaFamilyName, getSource(xsdElement),
                        "XSDC-003",
                    new LocalizedMessage(
                            XSDCompilerMessageBundle.class,
                        XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION, "")); // undefined attribute group
        }
    }

    public void translate(ElementNode xsdElement, XSDWorkspace xSSpace, Space iSpace, String schemaFamilyName)
    throws WMDocumentException {
        // Outside a complex type the reference is ignored during translate; group definitions take
        // it up during prepare instead.
        if ( xSSpace.isCreatingComplexType() ) {
            spitOut(xsdElement, xSSpace);
            QName qName = computeQName(
                xsdElement.getAttributeValue(null, REF),
                xsdElement,
                xSSpace,
                schemaFamilyName
            );
            
            AttributeGroup ag = (AttributeGroup) xSSpace.attrGroups.get(qName);
            if ( ag != null ) {
                // Copy each attribute of the referenced group.
                for (Enumeration defs = ag.attributes(); defs.hasMoreElements();) {
                    WmAttribute att = (WmAttribute) defs.nextElement();
                    // A new WmAttribute is built from each attribute's values, so the complex
                    // type's space holds its own objects rather than the instances held by the
                    // group.
                    att = WmAttribute.create(null,att.getValues());
                    iSpace.attributes.addElement(att);
                }
            } 
            else {
                xSSpace.addError(schemaFamilyName, getSource(xsdElement),
                        "XSDC-003",
                        new LocalizedMessage(
                                XSDCompilerMessageBundle.class,
                                XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION, "")); // undefined attribute group 
            }
        }
    }
}
