package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.Message;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.QName;

/**
 * The message element. Its parts are translated by PartExp; the Message is stored in
 * workspace._messages under its QName, where signatures look it up.
 */
public class MessageExp extends Expression {

    public MessageExp() {
        setBaseIdentifier("message");
    }

    public void symbolize(ElementNode node, CompilerWorkspace workspace,
        String baseIdentifier) throws WMDocumentException {

        QName qname = QName.create(workspace.getTargetNamespace(), node.getAttributeValue(null, NAME));
        workspace._messageSymbol.addElement(SymbolComponent.create(qname, node));
    }

	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {

        QName qname = QName.create(workspace.getTargetNamespace(), node.getAttributeValue(null, NAME));
        String comment = null;

        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {

            // 2 = element node
            if( child.getNodeType() == Node.ELEMENT_NODE ) {

                if( child.getLocalName().equals(DOCUMENTATION) )
                    comment = child.getText();
                else
                    PartExp.translate((ElementNode)child, workspace, baseIdentifier);
            }
        }

        Message msg = Message.create(qname, workspace.getParts());

        if( comment != null )
            msg.setComment(comment);

        workspace._messages.put(qname, msg);

        // Cleared so the next message starts with no parts.
        workspace._parts.removeAllElements();
	}
}
