/*
 * Builds a Port from a WSDL port element and registers it in the workspace under its name.
 * Documentation children become the port's comment, and every other child element goes to
 * ExtendedElementExp as component type 2. The port's extended elements are then read back from the
 * workspace, and the vector is cleared for the next port. The binding attribute is resolved to a
 * QName and looked up in the workspace's bindings, so only bindings already stored there can be
 * attached, and problems other than a missing extended element are printed without stopping
 * translation.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.Binding;
import com.wm.lang.wsdl.ExtendedElement;
import com.wm.lang.wsdl.Port;
import com.wm.lang.wsdl.resources.WSDMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

public class PortExp extends Expression {

	private static final boolean debug = false;

	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {

        String ncName = node.getAttributeValue(null,NAME);
        String bindingName = node.getAttributeValue(null,BINDING);

		// Location string for errors reported on this port and on its child elements.
		String identifer = composeRelativeIdentifier(baseIdentifier, "port", ncName);

        String comment = null;
        Node extElement = null;
        Binding binding = null;

        for( extElement = node.getFirstChild(); extElement != null; extElement = extElement.getNextSibling() ) {

            // 2 = element node
            if( extElement.getNodeType() == Node.ELEMENT_NODE ) {

                if( extElement.getLocalName().equals(DOCUMENTATION) ) {
                    comment = extElement.getText();
                } else {
					ExtendedElementExp.translate((ElementNode)extElement, workspace, identifer, 2);
				}
            }
        }

        // Collect the extended elements gathered for this port
		ExtendedElement[] ea = workspace.getExtendedElements(2);

        // Only ea[0] is used. A port without one is reported as an error; another count other
        // than one is printed, and translation continues.
        if( ea == null )
			workspace.addError(identifer, "WSDC-002",
				new LocalizedMessage( WSDMessageBundle.class,
					WSDMessageBundle.PORT_NULL_EXTENTED_ELEMENT, null, ncName));
        else if( ea.length != 1 )
			System.out.print("you can have one and only one extended element in port in '" + workspace.getTargetNamespace() + "'");

		// Look up the referenced binding.
        if( bindingName != null ) {

			QName bindingQName = computeQName(bindingName, node, workspace, identifer);

			try {
				// A binding absent from the table, or a lookup that throws, leaves binding null,
				// and the port is still created without one.
				binding = (Binding) workspace._bindings.get(bindingQName);

				if (binding == null) {
					System.out.println("The required '" + bindingName + "' binding is not available in '" + workspace.getTargetNamespace() + "'");
				}

			} catch (Exception e) {
				System.out.println("The required binding '" + bindingName + "' is not available in '" + workspace.getTargetNamespace() + "'");
			}
	    }

		Port port = Port.create(ncName, binding, ea != null ? ea[0] : null);

        if( comment != null ) 
			port.setComment(comment);

        // The first port with a given name is kept; a later port with the same name is printed and
        // dropped.
        if( workspace._ports.containsKey(ncName) ) {
	    	System.out.println("port '" + ncName + "' should be unique in '" + workspace.getTargetNamespace() + "'"); 
        } else {
            workspace._ports.put(ncName, port);
        }

        // Clearing here keeps this port's extended elements out of the next port's
        // getExtendedElements(2) result.
        if( workspace._portExtendedElements != null )
            workspace._portExtendedElements.removeAllElements();

	}
}
