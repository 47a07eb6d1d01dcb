package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.Folder;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.QName;

/**
 * The binding element: its port type is looked up in workspace._folders, its operations are
 * translated by BindingOperationExp and its extension elements (code 3) by ExtendedElementExp.
 * The Binding is stored in workspace._bindings under its QName, where ports look it up.
 */
public class BindingExp extends Expression {

    public BindingExp() {
        setBaseIdentifier("binding");
    }

    public void symbolize(ElementNode node, CompilerWorkspace workspace,
        String baseIdentifier) throws WMDocumentException {

        QName qname = QName.create(workspace.getTargetNamespace(), node.getAttributeValue(null, NAME));
        workspace._bindingSymbol.addElement(SymbolComponent.create(qname, node));
    }

	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {

        QName qname = QName.create(workspace.getTargetNamespace(), node.getAttributeValue(null, NAME));
        String comment = null;

        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {

            // 2 = element node
            if( child.getNodeType() == Node.ELEMENT_NODE ) {

                ElementNode element = (ElementNode)child;
                if( element.getNamespaceUri() != WSDLKeys.WSDL_NSURI )
                    ExtendedElementExp.translate(element, workspace, baseIdentifier, 3);
                else if( element.getLocalName().equals(DOCUMENTATION) )
                    comment = element.getText();
                else if( element.getLocalName().equals(OPERATION) )
                    BindingOperationExp.translate(element, workspace, baseIdentifier);
            }
        }

        // The port type must be in this document; an unknown one leaves the binding without it.
        Folder folder = null;
        String typeName = node.getAttributeValue(null, TYPE);
        if( typeName != null ) {

            QName typeQName = computeQName(typeName, node, workspace, baseIdentifier);
            folder = (Folder)workspace._folders.get(typeQName);

            if( folder == null )
                System.out.println("The required portType '" + typeName + "' is not available in '" + workspace.getTargetNamespace() + "'");
        }

        Binding binding = Binding.create(qname, folder, workspace.getBindingOperations(),
            workspace.getExtendedElements(3));

        if( comment != null )
            binding.setComment(comment);

        workspace._bindings.put(qname, binding);

        // Cleared so the next binding starts empty, after the copies above.
        workspace._bindingOperations.removeAllElements();
        workspace._bindingExtendedElements.removeAllElements();
	}
}
