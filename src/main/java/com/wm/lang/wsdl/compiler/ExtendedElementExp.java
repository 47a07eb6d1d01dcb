/*
 * Turns an element from a namespace other than WSDL, with its whole subtree, into an
 * ExtendedElement and files it in one of the workspace's per-component lists. The enclosing
 * translator later reads that list through getExtendedElements. create recurses depth first
 * through the child elements. It gathers each element's attributes through ExtendedAttributeExp
 * into the shared workspace._extendedAttributes list and drains that list before descending.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.ExtendedAttribute;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.QName;

import java.util.Vector;

/**
 * An extension element (soap:binding, soap:address, soap:body, ...), with its attributes and
 * child elements. translate files it under the component code of its parent: 1 service, 2 port,
 * 3 binding, 8 binding operation, 9 signature; any other code (the definitions element) uses the
 * general list.
 */
public class ExtendedElementExp extends Expression {

	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier, int componentType) throws WMDocumentException {

        // create builds the full subtree first, so nested children end up inside this element and
        // are never filed in the component lists themselves.
        ExtendedElement ee = create(node, workspace, baseIdentifier);

        // The code must match the one the parent passes to getExtendedElements. For example,
        // BindingExp passes 3 here and later reads getExtendedElements(3); a different code files
        // the element in another component's list.
        switch( componentType ) {
        case 1: workspace._serExtendedElements.addElement(ee); break;
        case 2: workspace._portExtendedElements.addElement(ee); break;
        case 3: workspace._bindingExtendedElements.addElement(ee); break;
        case 8: workspace._boperExtendedElements.addElement(ee); break;
        case 9: workspace._sigExtendedElements.addElement(ee); break;
        default: workspace._extendedElements.addElement(ee);
        }
	}

    static ExtendedElement create(ElementNode node, CompilerWorkspace workspace,
        String baseIdentifier) throws WMDocumentException {

        String identifier = composeRelativeIdentifier(baseIdentifier, node.getLocalName().toString(), null);

        for( Attribute attr = node.getFirstAttribute(); attr != null; attr = attr.getNext() )
            ExtendedAttributeExp.translate(attr, workspace, identifier);

        ExtendedAttribute[] aa = workspace.getExtendAttributes();
        // Emptied before recursing, because each child adds its own attributes to the same shared
        // list; otherwise a child's array would also hold its parent's attributes.
        workspace._extendedAttributes.removeAllElements();

        Vector children = new Vector();
        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {

            // 2 = element node
            if( child.getNodeType() == Node.ELEMENT_NODE )
                children.addElement(create((ElementNode)child, workspace, identifier));
        }

        // Children keep document order. An element with no child elements gets an empty array, not
        // null, and its text content is not kept.
        ExtendedElement[] ca = new ExtendedElement[children.size()];
        children.copyInto(ca);

        return ExtendedElement.create(QName.create(node.getNamespaceUri(), node.getLocalName()), aa, ca);
    }
}
