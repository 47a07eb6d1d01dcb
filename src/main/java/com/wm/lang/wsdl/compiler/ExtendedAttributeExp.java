package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.ExtendedAttribute;
import com.wm.lang.xml.Attribute;
import com.wm.util.QName;

/**
 * An attribute of an extension element, appended to workspace._extendedAttributes until its
 * element collects it.
 */
public class ExtendedAttributeExp extends Expression {

	public static void translate(Attribute attr, CompilerWorkspace workspace, String baseIdentifier) {

        QName qname = QName.create(attr.getNamespaceUri(), attr.getLocalName());
        workspace._extendedAttributes.addElement(ExtendedAttribute.create(qname, attr.getValue()));
	}
}
