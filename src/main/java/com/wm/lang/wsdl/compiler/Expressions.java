/*
 * Maps WSDL element QNames to shared handler instances and dispatches to them by an XML element's
 * namespace and local name. create builds the table from NOTES_EXPS, loading each handler class by
 * reflection from its name with the package prefix added. symbolize and createIdentifier then find
 * the handler for a node; when none is registered, symbolize does nothing and createIdentifier
 * returns null. translate here is empty, so translation goes through the handlers' own static
 * methods.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Hashtable;

public class Expressions {

    /**
     * _expressions maps element QName to handler; _handlers caches handlers by full class name, so
     * a class listed for several QNames is created only once.
     */
    Hashtable _expressions;
    Hashtable _handlers;

    private static final int TOTAL_EXPRESSIONS = 13;  // total expressions
    private static final int TOTAL_HANDLERS = 13;

    static final String PREFIX = "com.wm.lang.wsdl.compiler.";

    // list handlers for these elements
    static final Object[][] NOTES_EXPS = {
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "definitions"), "WSDExp" },
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "service"), "ServiceExp" },
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "port"), "PortExp" },
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "binding"), "BindingExp" },
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "portType"), "FolderExp" },
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "operation"), "OperationExp" },
		{ QName.create("http://schemas.xmlsoap.org/wsdl/", "message"), "MessageExp" },
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "part"), "PartExp" },
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "bindingOperation"), "BindingOperationExp" },
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "signature"), "SignatureExp" },
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "extElement"), "ExtendedElementExp" },
        { QName.create("http://schemas.xmlsoap.org/wsdl/", "extAttribute"), "ExtendedAttributeExp" }
    };

    private Expressions() {
    	
        _expressions = new Hashtable(TOTAL_EXPRESSIONS);
        _handlers = new Hashtable(TOTAL_HANDLERS);
    }

    private QName computeQName(ElementNode node) {

		Name ns = node.getNamespaceUri();
		return QName.create(ns, node.getLocalName());
    }

    static final Expressions create() {

        Expressions exps = new Expressions();
        exps.loadExpressions(NOTES_EXPS);
        return exps;
    }

    public String createIdentifier(ElementNode node) {

        // Returns null for an element with no registered handler.
        Expression exp =  (Expression)_expressions.get(computeQName(node));

        if( exp != null )
            return exp.createIdentifier(node);

        return null;
    }

    // Instantiates one handler per class name and maps each element QName to it.
    private void loadExpressions(Object[][] exps) {

        if( exps == null )
		    return ;

        String className; 
        Expression exp;
        Class clazz;

        for( int i = 0; i < exps.length; i++ ) {

            className = new StringBuffer(PREFIX).append(
                exps[i][1]).toString();

            // Example: "PortExp" becomes "com.wm.lang.wsdl.compiler.PortExp", which is created
            // with its no-argument constructor on first use and reused afterwards.
            if( (exp = (Expression)_handlers.get(className)) == null ) {

                try {

                    clazz = Class.forName(className);
                    exp = (Expression)clazz.newInstance();
                    _handlers.put(className, exp);
                }
                catch( ClassNotFoundException ex ) { ex.printStackTrace(); }
                catch( SecurityException ex ) { }
                catch( IllegalAccessException ex ) { }
                catch( InstantiationException ex ) { }
                catch( Exception e ) { }
            }

            // A class that cannot be found prints its stack trace, and every other loading failure
            // is swallowed. Either way exp stays null, the QName gets no handler, and symbolize
            // then skips such elements without notice.
            if( exp != null )
                _expressions.put(exps[i][0],exp); 
        }
    }

    public void symbolize(ElementNode node, CompilerWorkspace workspace,
        String baseIdentifier) throws WMDocumentException {

        Expression exp =  (Expression)_expressions.get(computeQName(node));

        if( exp != null )
            exp.symbolize(node, workspace, baseIdentifier);
    }

	public void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {
	}
}
