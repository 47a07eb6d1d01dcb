/*
 * Compiles a portType element into a Folder. symbolize only records the QName and node in
 * workspace._folderSymbol. translate, which WSDExp runs after every message, hands each operation
 * child to OperationExp, which appends to workspace._operations. It then wraps those operations in
 * a Folder stored in workspace._folders, where BindingExp looks up a binding's type.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.Folder;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.QName;

/**
 * The portType element, kept as a Folder of operations in workspace._folders under its QName.
 */
public class FolderExp extends Expression {

    public FolderExp() {
        setBaseIdentifier("portType");
    }

    public void symbolize(ElementNode node, CompilerWorkspace workspace,
        String baseIdentifier) throws WMDocumentException {

        QName qname = QName.create(workspace.getTargetNamespace(), node.getAttributeValue(null, NAME));
        workspace._folderSymbol.addElement(SymbolComponent.create(qname, node));
    }

	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {

        // The QName always uses the document's target namespace, which matches the key BindingExp
        // computes from a binding's type attribute.
        QName qname = QName.create(workspace.getTargetNamespace(), node.getAttributeValue(null, NAME));
        String comment = null;

        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {

            // 2 = element node
            if( child.getNodeType() == Node.ELEMENT_NODE ) {

                // Only the local name is checked here, not the namespace; child elements with any
                // other name are ignored.
                if( child.getLocalName().equals(DOCUMENTATION) )
                    comment = child.getText();
                else if( child.getLocalName().equals(OPERATION) )
                    OperationExp.translate((ElementNode)child, workspace, baseIdentifier);
            }
        }

        // This must run before _operations is cleared below, or the Folder would miss this port
        // type's operations.
        Folder folder = Folder.create(qname, workspace.getOperations());

        if( comment != null )
            folder.setComment(comment);

        workspace._folders.put(qname, folder);

        // Cleared so the next port type starts with no operations.
        workspace._operations.removeAllElements();
	}
}
