package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.WSD;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

/**
 * The definitions element, root of a WSDL document. symbolize collects the messages, port types,
 * bindings and services by name; translate then builds them in the order their references need
 * (messages, port types, bindings, services) and puts the WSD into the workspace.
 */
public class WSDExp extends Expression {

    /**
     * One shared instance dispatches the children of every document.
     */
    static final Expressions SLAVE = Expressions.create();

    public void symbolize(ElementNode node, CompilerWorkspace workspace,
        String baseIdentifier) throws WMDocumentException {

        workspace.pushCurrent(new WSDInfoSet(node));

        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {

            // 2 = element node
            if( child.getNodeType() == Node.ELEMENT_NODE )
                SLAVE.symbolize((ElementNode)child, workspace, SLAVE.createIdentifier((ElementNode)child));
        }

        workspace.popCurrent();
    }

	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {

        workspace.pushCurrent(new WSDInfoSet(node));

        SymbolComponent[] sc = workspace.getMessageSymbols();
        for( int i = 0; i < sc.length; i++ )
            MessageExp.translate(sc[i].getElementNode(), workspace,
                createIdentifier("message", sc[i].getQName().getNCName()));

        sc = workspace.getFolderSymbols();
        for( int i = 0; i < sc.length; i++ )
            FolderExp.translate(sc[i].getElementNode(), workspace,
                createIdentifier("portType", sc[i].getQName().getNCName()));

        sc = workspace.getBindingSymbols();
        for( int i = 0; i < sc.length; i++ )
            BindingExp.translate(sc[i].getElementNode(), workspace,
                createIdentifier("binding", sc[i].getQName().getNCName()));

        sc = workspace.getServiceSymbols();
        for( int i = 0; i < sc.length; i++ )
            ServiceExp.translate(sc[i].getElementNode(), workspace,
                createIdentifier("service", sc[i].getQName().getNCName()));

        // Elements of other namespaces directly under definitions are its extension elements.
        String comment = null;
        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {

            if( child.getNodeType() == Node.ELEMENT_NODE ) {

                ElementNode element = (ElementNode)child;
                if( element.getNamespaceUri() != WSDLKeys.WSDL_NSURI )
                    ExtendedElementExp.translate(element, workspace, "/definitions", 0);
                else if( element.getLocalName().equals(DOCUMENTATION) )
                    comment = element.getText();
            }
        }

        WSD wsd = WSD.create(workspace.getServices(), workspace.getBindings(), workspace.getMessages(),
            workspace.getFolders(), workspace.getExtendedElements(),
            node.getAttributeValue(null, NAME), workspace.getTargetNamespace());

        if( comment != null )
            wsd.setComment(comment);

        workspace._wsd = wsd;
        workspace._extendedElements.removeAllElements();

        workspace.popCurrent();
	}
}
