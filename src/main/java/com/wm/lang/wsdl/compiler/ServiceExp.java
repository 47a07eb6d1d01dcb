/*
 * Compiles a service element into a Service. symbolize only records the QName and node in
 * workspace._serviceSymbol. translate, which WSDExp runs after the bindings, walks the children:
 * foreign-namespace elements become extension elements under code 1, and port elements go to
 * PortExp, which fills workspace._ports. The Service is stored in workspace._services.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.Service;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.QName;

/**
 * The service element: its ports are translated by PortExp and its extension elements (code 1)
 * by ExtendedElementExp. The Service is stored in workspace._services under its QName.
 */
public class ServiceExp extends Expression {

    public ServiceExp() {
        setBaseIdentifier("service");
    }

    public void symbolize(ElementNode node, CompilerWorkspace workspace,
        String baseIdentifier) throws WMDocumentException {

        // translate builds the same target-namespace QName, so the symbol and the stored Service
        // share a key.
        QName qname = QName.create(workspace.getTargetNamespace(), node.getAttributeValue(null, NAME));
        workspace._serviceSymbol.addElement(SymbolComponent.create(qname, node));
    }

	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {

        QName qname = QName.create(workspace.getTargetNamespace(), node.getAttributeValue(null, NAME));
        String comment = null;

        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {

            // 2 = element node
            if( child.getNodeType() == Node.ELEMENT_NODE ) {

                ElementNode element = (ElementNode)child;
                // The != test relies on interned Names. An element with no namespace also differs
                // from WSDL_NSURI and is treated as an extension element.
                if( element.getNamespaceUri() != WSDLKeys.WSDL_NSURI )
                    ExtendedElementExp.translate(element, workspace, baseIdentifier, 1);
                else if( element.getLocalName().equals(DOCUMENTATION) )
                    comment = element.getText();
                else if( element.getLocalName().equals(PORT) )
                    PortExp.translate(element, workspace, baseIdentifier);
            }
        }

        // This reads the ports and code-1 elements gathered above, so it must come before the
        // clearing below.
        Service service = Service.create(qname, workspace.getPorts(), workspace.getExtendedElements(1));

        if( comment != null )
            service.setComment(comment);

        workspace._services.put(qname, service);

        // Cleared so the next service starts empty; port names are unique per service.
        workspace._ports.clear();
        workspace._serExtendedElements.removeAllElements();
	}
}
