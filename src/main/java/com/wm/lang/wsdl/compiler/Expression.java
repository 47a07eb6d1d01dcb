/*
 * Base class for the handlers that compile individual WSDL elements, holding the element and
 * attribute names they match against and the helpers that build location strings for error
 * reports. Expressions creates one instance per handler class and calls its symbolize method.
 * translate is static, so each subclass declares its own and callers invoke it by class name, as
 * with PortExp.translate and SignatureExp.translate. computeQName turns prefixed references, such
 * as a binding or message attribute, into QNames using the namespace declarations in scope.
 */
package com.wm.lang.wsdl.compiler;

import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;

public class Expression {

    protected static final Name NAME;
    protected static final Name TYPE;
    protected static final Name ELEMENT;
    protected static final Name DOCUMENTATION;
    protected static final Name INPUT;
    protected static final Name OUTPUT;
    protected static final Name FAULT;
    protected static final Name PARAMETER_ORDER;
    protected static final Name MESSAGE;
    protected static final Name BINDING;
    protected static final Name EXTENDED_ELEMENT;
    protected static final Name EXTEND_ATTRIBUTE;
    protected static final Name PORT;
    protected static final Name OPERATION;

	private String _baseIdentifier;

    protected static final String SEPARATOR = "/";
    protected static final String OPEN = "[";
    protected static final String CLOSE = " ]";
    protected static final String ATTR_PREFIX = "@";
    protected static final String LIST_SEPARATOR = " ";

    protected static final String NAMESYMBOL = OPEN + ATTR_PREFIX + "name = ";

    static {
        NAME = Name.create("name");
        TYPE = Name.create("type");
        ELEMENT = Name.create("element");
        DOCUMENTATION = Name.create("documentation");
        INPUT = Name.create("input");
        OUTPUT = Name.create("output");
        FAULT = Name.create("fault");
        PARAMETER_ORDER = Name.create("parameterOrder");
        MESSAGE = Name.create("message");
        BINDING = Name.create("binding");
        EXTENDED_ELEMENT = Name.create("extElement");
        EXTEND_ATTRIBUTE = Name.create("extAttribute");
        PORT = Name.create("port");
        OPERATION = Name.create("operation");
    }

    protected static String composeRelativeIdentifier(String baseIdentifier, String relativeIdentifier, String name) {

    	String nameAttr = name != null? NAMESYMBOL + name + CLOSE: "";

    	return baseIdentifier + SEPARATOR + relativeIdentifier + nameAttr;
    }

    protected String composeRelativeIdentifierUsingName(ElementNode node) {

        return new StringBuffer("@name=\"")
                .append(node.getAttributeValue(null,NAME)).append('"').toString();
    }

    protected QName computeQName(ElementNode node) {

        Name ns = node.getNamespaceUri();
		return QName.create(ns, node.getLocalName());
    }

    // Resolves a prefixed reference against the namespace declarations in scope;
    // an unresolvable prefix is reported as an error instead of thrown.
    protected static QName computeQName(String ref, ElementNode node, 
    	CompilerWorkspace workspace, String baseIdentifier)
        throws WMDocumentException {

    	if( ref == null ) return null;

        // Example: "tns:Stock" gives prefix "tns" and local part "Stock". "Stock" has no colon, so
        // colon is -1, the whole string becomes the local part, and it is resolved against the
        // default namespace.
        int colon = ref.indexOf(':');
        String prefix = null;
        String ncName = null; // NCName
		Name namespaceURI = null;	// URI

        if (colon > -1) prefix = ref.substring(0, colon);

        ncName = ref.substring(colon + 1, ref.length());

        if (prefix!=null) {
            Name temp = Name.create(prefix);
            NamespaceDecl ns = node.lookUpInScopeNSDeclByPrefix(temp);
            if (ns != null) namespaceURI = ns.getUri();
            if (namespaceURI == null)
                workspace.addError(baseIdentifier,"XSDC-009",
                    new LocalizedMessage( XSDCompilerMessageBundle.class,
                           XSDCompilerMessageBundle.MESSAGE_UNABLE_TO_RESOLVE_QNAME,null));
        } else {
            NamespaceDecl ns = node.lookUpInScopeNSDeclByPrefix(null);	// default namespace
            if (ns != null) namespaceURI = ns.getUri();

        }

		// The no-namespace marker is compared by reference and turned into null, so such a QName
		// carries a null namespace, as one does when no default namespace is declared.
		if( namespaceURI == QName.NO_NAMESPACE )
			namespaceURI = null;

		return QName.create(namespaceURI, Name.create(ncName));
    }

    protected String createIdentifier(ElementNode node) {

		return _baseIdentifier + composeRelativeIdentifierUsingName(node) + CLOSE;
    }

	protected static String createIdentifier(String baseIdentifier, String name) {
		
		return "/definitions/" + baseIdentifier + NAMESYMBOL + name + CLOSE;
	}

	protected void setBaseIdentifier(String baseIdentifier) {

		_baseIdentifier = "/definitions/" + baseIdentifier + OPEN;
	}	

    /**
     * Does nothing by default, so Expressions.symbolize has no effect for a handler that does not
     * override it.
     */
    public void symbolize(ElementNode node, CompilerWorkspace workspace,
        String baseIdentifier) throws WMDocumentException {
    }

	/**
	 * Static, so a subclass method with the same signature hides this one rather than overriding
	 * it, and this empty version runs only when called as Expression.translate.
	 */
	public static void translate(ElementNode node, CompilerWorkspace workspace,
		String baseIdentifier) throws WMDocumentException {

	}
}
