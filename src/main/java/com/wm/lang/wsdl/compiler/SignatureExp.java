/*
 * Builds a Signature from a WSDL input, output or fault element and appends it to the workspace's
 * signature list. The element's local name picks the signature type and also forms its location
 * string. Documentation becomes the comment, and other children go to ExtendedElementExp as
 * component type 9 and are read back as an array. The message attribute is resolved to a QName and
 * looked up among the workspace's messages; an unknown type or message is printed, and the
 * signature is still created.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.Signature;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;
import com.wm.util.QName;

public class SignatureExp extends Expression {

	public static void translate(ElementNode node, CompilerWorkspace workspace, 
		String baseIdentifier) throws WMDocumentException {

        Node extElement = null;
        String comment = null;
        Message msg = null;
        int sigType = -1;

        Name temp = node.getLocalName();
        // No name is passed, so the identifier is the base followed by "/input", "/output" or
        // "/fault".
        String identifer = composeRelativeIdentifier(baseIdentifier, temp.toString(), null);

        for( extElement = node.getFirstChild(); extElement != null; extElement = extElement.getNextSibling() ) {

            // 2 = element node
            if( extElement.getNodeType() == Node.ELEMENT_NODE ) {

                if( extElement.getLocalName().equals(Expression.DOCUMENTATION) ) {
                    comment = extElement.getText();
                } else {
					ExtendedElementExp.translate((ElementNode)extElement, workspace, identifer, 9);
				}
            }
        }

        // Collect the extended elements gathered for this signature
		ExtendedElement[] ea = workspace.getExtendedElements(9);

        // 0 = input, 1 = output, 2 = fault
        if( temp.equals(INPUT) )
            sigType = Signature.TYPE_INPUT;
        else if( temp.equals(OUTPUT) )
            sigType = Signature.TYPE_OUTPUT;
        else if( temp.equals(FAULT) )
            sigType = Signature.TYPE_FAULT;
        else
			System.out.println("error illegal signature type:" + temp + " in '" + workspace.getTargetNamespace() + "'");

        // Look up the referenced message
        String msgName = node.getAttributeValue(null,MESSAGE);

        if( msgName != null ) {

			// Get message QName
			QName msgQName = computeQName(msgName, node, workspace, identifer);

			try {

				msg = (Message)workspace._messages.get(msgQName);

				if (msg == null) {
					System.out.println("The required message '" + msgQName + "' is not available in '" + workspace.getTargetNamespace() + "'");
				}
			} catch (Exception e) {
				System.out.println("The required message '" + msgQName + "' is not available in '" + workspace.getTargetNamespace() + "' e:" + e);
			}
        }

        String name = node.getAttributeValue(null, NAME);
        // sigType stays -1 for any other local name, msg stays null if the message could not be
        // found, and ea may be null; all three are passed to Signature.create as they are.
        Signature sig = Signature.create(msg, ea, sigType, name);

        if( comment != null ) 
			sig.setComment(comment);

        // Signatures are kept in the order translate is called, and no check for duplicates is
        // made.
        workspace._signatures.addElement(sig);

        // ea is a separate array, so clearing the vector here leaves the signature's elements
        // intact and gives the next signature an empty vector.
        if( workspace._sigExtendedElements != null )
            workspace._sigExtendedElements.removeAllElements();
	}
}
