package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.Part;
import com.wm.lang.wsdl.WSDException;
import com.wm.lang.wsdl.resources.WSDMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

/**
 * A part of a message: its element or type reference is resolved against the namespace
 * declarations in scope, and the Part is appended to workspace._parts.
 */
public class PartExp extends Expression {

	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {

        String ncName = node.getAttributeValue(null, NAME);
        String identifier = composeRelativeIdentifier(baseIdentifier, "part", ncName);

        QName element = computeQName(node.getAttributeValue(null, ELEMENT), node, workspace, identifier);
        QName type = computeQName(node.getAttributeValue(null, TYPE), node, workspace, identifier);

        try {
            workspace._parts.addElement(Part.create(ncName, element, type));
        }
        catch( WSDException e ) {
            // A part naming both an element and a type is reported and left out of the message.
            workspace.addError(identifier, "WSDC-001",
                new LocalizedMessage( WSDMessageBundle.class,
                    WSDMessageBundle.ELEMENT_AND_TYPE_CANNOT_COEXIST, null));
        }
	}
}
