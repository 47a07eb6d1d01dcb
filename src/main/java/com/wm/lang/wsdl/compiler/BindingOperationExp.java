package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.OperationBindingInfo;
import com.wm.lang.wsdl.Signature;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

/**
 * An operation of a binding: input, output and faults go through SignatureExp (their extension
 * elements with code 9), the operation's own extension elements use code 8. The
 * OperationBindingInfo is appended to workspace._bindingOperations.
 */
public class BindingOperationExp extends Expression {

	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {

        String ncName = node.getAttributeValue(null, NAME);
        String identifier = composeRelativeIdentifier(baseIdentifier, "operation", ncName);
        String comment = null;

        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {

            // 2 = element node
            if( child.getNodeType() == Node.ELEMENT_NODE ) {

                ElementNode element = (ElementNode)child;
                if( element.getNamespaceUri() != WSDLKeys.WSDL_NSURI )
                    ExtendedElementExp.translate(element, workspace, identifier, 8);
                else if( element.getLocalName().equals(DOCUMENTATION) )
                    comment = element.getText();
                else
                    SignatureExp.translate(element, workspace, identifier);
            }
        }

        Signature[] sa = workspace.getSignatures();
        OperationBindingInfo info = OperationBindingInfo.create(ncName,
            OperationExp.getSignature(sa, Signature.TYPE_INPUT),
            OperationExp.getSignature(sa, Signature.TYPE_OUTPUT),
            OperationExp.getFaults(sa), workspace.getExtendedElements(8));

        if( comment != null )
            info.setComment(comment);

        workspace._bindingOperations.addElement(info);

        // Cleared so the next operation starts empty, after the copies above.
        workspace._signatures.removeAllElements();
        workspace._boperExtendedElements.removeAllElements();
	}
}
