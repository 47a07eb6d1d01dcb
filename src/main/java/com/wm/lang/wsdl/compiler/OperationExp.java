/*
 * Compiles one portType operation. Every child element except documentation goes to SignatureExp,
 * which gathers Signatures in workspace._signatures. translate then splits them into input, output
 * and faults, builds an Operation and appends it to workspace._operations for FolderExp to
 * collect. BindingOperationExp uses getSignature and getFaults to split its own signatures in the
 * same way.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.lang.wsdl.Operation;
import com.wm.lang.wsdl.Signature;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An operation of a port type: its input, output and faults are translated by SignatureExp and
 * the Operation is appended to workspace._operations.
 */
public class OperationExp extends Expression {

	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {

        String ncName = node.getAttributeValue(null, NAME);
        // The nested identifier gives each signature a path under this operation.
        String identifier = composeRelativeIdentifier(baseIdentifier, "operation", ncName);
        String comment = null;

        for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() ) {

            // 2 = element node
            if( child.getNodeType() == Node.ELEMENT_NODE ) {

                if( child.getLocalName().equals(DOCUMENTATION) )
                    comment = child.getText();
                else
                    SignatureExp.translate((ElementNode)child, workspace, identifier);
            }
        }

        // A missing parameterOrder leaves paraOrder null. An attribute holding only separators
        // gives an empty array, and two names separated by LIST_SEPARATOR give a two-element array
        // in attribute order.
        String order = node.getAttributeValue(null, PARAMETER_ORDER);
        String[] paraOrder = null;
        if( order != null ) {
            StringTokenizer st = new StringTokenizer(order, LIST_SEPARATOR);
            // The array is sized by countTokens first, so the loop calls nextToken exactly that
            // many times.
            paraOrder = new String[st.countTokens()];
            for( int i = 0; i < paraOrder.length; i++ )
                paraOrder[i] = st.nextToken();
        }

        // The full array is passed along with the split-out input, output and faults.
        Signature[] sa = workspace.getSignatures();
        Operation oper = Operation.create(ncName, getSignature(sa, Signature.TYPE_INPUT),
            getSignature(sa, Signature.TYPE_OUTPUT), getFaults(sa), paraOrder, sa);

        if( comment != null )
            oper.setComment(comment);

        workspace._operations.addElement(oper);

        // Cleared so the next operation starts with no signatures.
        workspace._signatures.removeAllElements();
	}

    /**
     * The faults in document order, or null when there are none.
     */
    static Signature[] getFaults(Signature[] sa) {

        // No signatures at all also yields null faults.
        if( sa == null )
            return null;

        // For example, {input, fault A, output, fault B} yields {A, B}.
        Vector faults = new Vector();
        for( int i = 0; i < sa.length; i++ )
            if( sa[i].getSigType() == Signature.TYPE_FAULT )
                faults.addElement(sa[i]);

        // An empty array is never returned, so callers test only for null.
        if( faults.size() == 0 )
            return null;

        Signature[] fa = new Signature[faults.size()];
        faults.copyInto(fa);
        return fa;
    }

    /**
     * The first signature of the given type, or null.
     */
    static Signature getSignature(Signature[] sa, int sigType) {

        // Only the first match counts; a second input stays in sa but is not returned here.
        if( sa != null )
            for( int i = 0; i < sa.length; i++ )
                if( sa[i].getSigType() == sigType )
                    return sa[i];

        return null;
    }
}
