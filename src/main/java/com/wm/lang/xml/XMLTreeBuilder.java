/*
 * Turns a stream of XML tokens into a document tree. It keeps a current parent element and a stack
 * of its ancestors: start tags push, end tags pop after checking that the names match, and other
 * content becomes a completed child of the current parent. Each element's namespace declarations
 * form a linked chain, with its own declarations in front of its parent's chain. Every chain ends
 * in shared static default, dt and xml declarations linked by init. DTD declarations go into a DTD
 * object created on first need. completeDocumentTree runs last and fails if any element is still
 * open.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.AttListDecl;
import com.wm.lang.xml.token.ExternalID;
import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenAttribute;
import com.wm.lang.xml.token.TokenException;
import com.wm.lang.xml.token.resources.TokenExceptionBundle;
import com.wm.util.List;
import com.wm.util.Name;

import java.io.IOException;

/**
 * Builds an XML document tree from tokens, including DTD declarations.
 */
class XMLTreeBuilder extends DocumentTreeBuilder
{
	/**
	 * The element now receiving children; it starts at root.
	 */
	ElementNode parent;
	/**
	 * Stack of enclosing parents; when it is empty, parent is root.
	 */
	List ancestors;
	DTD dtd;

	/**
	 * These static declarations are shared by all builders. init links them once, so every chain
	 * ends default, then dt, then xml.
	 */
	static NamespaceDecl defaultNamespaceDecl = new NamespaceDecl (null, null, null);
	static NamespaceDecl xmlNamespaceDecl = new NamespaceDecl (Document.xmlName, Name.create("http://www.w3.org/XML/1998/namespace"));
	static NamespaceDecl dtNamespaceDecl = new NamespaceDecl (Document.dtName, Name.create("urn:uuid:C2F41010-65B3-11d1-A29F-00AA00C14882/"));
	private static final String WEBM_DEFAULT_NAMESPACE_DEFAULT ="http://www.webMethods.com/noNamespace/";
	private static final String WATT_DEFAULT_NAMESPACE = "watt.server.ws.defaultNamespace";
	// Default namespace URI, overridable through a system property
	private static final String WEBM_DEFAULT_NAMESPACE_STRING = System.getProperty(WATT_DEFAULT_NAMESPACE,WEBM_DEFAULT_NAMESPACE_DEFAULT);
	/**
	 * Compared with == against namespace URIs in endElement.
	 */
	private static final Name WEBM_DEFAULT_NAMESPACE = Name.create(WEBM_DEFAULT_NAMESPACE_STRING);
	private static final boolean debug = false;

	XMLTreeBuilder (Document d) {
		super (d);
		init ();
	}
	/**
	 * Takes over from another builder, as UndecidedTreeBuilder does after buffering tokens.
	 */
	XMLTreeBuilder (DocumentTreeBuilder preceding) {
		super(preceding);
		init();
	}
	/**
	 * Creates an implicit DTD when no doctype came first. Attribute definitions are added only if
	 * the list declares any. The ID attribute is registered on the document itself.
	 */
	void addAttListDecl (Token token) {
		if (null == dtd)
			addImplicitDTD ();
		AttListDecl attListDecl = token.attListDecl;
		if (attListDecl.firstAttributeDef != null) {
			// Add the declared attributes to the dtd.
			dtd .addAttributes (attListDecl);
		}
		if (token.idAttributeLocalName != null)
			// Declare this element as having an ID attribute.
			root .declareIdAttribute (attListDecl.elementNSPrefix, attListDecl.elementLocalName, token.idAttributeNSPrefix, token.idAttributeLocalName);
	}
	/**
	 * The external ID is recorded only when the token source reports a system ID.
	 */
	void addDTD (Token token) {
		dtd = new DTD (root);
		root.setDTD(dtd);
		dtd.rootElementName = new XmlName (token.nsPrefix, token.localName);
		if (tokenSource.getSystemID () != null)
			dtd.externalID = new ExternalID (tokenSource.getPublicID (), tokenSource.getSystemID ());
	}
	void addElementDecl (Token token) {
		if (null == dtd)
			addImplicitDTD ();
		// The DTD is still created for a declaration with no name, but nothing is added.
		if (token.localName == null)
			return;
		dtd.addElement (new ElementDef (token.nsPrefix, token.localName, token .text));
	}
	void addImplicitDTD () {
		dtd = new DTD (root);
		root.setDTD(dtd);
	}
	/**
	 * Non-element nodes are marked complete at once. Elements become the new parent, so later
	 * tokens nest inside them. Each added node takes the next document position. Adding to a
	 * completed parent throws.
	 */
	void addNodeToDocument (Token token, Node node) throws TokenException {
		ElementNode currentParent = this .parent;
		if (!parent.isComplete ()) {
			parent.addChild (node);
			if (node.getNodeType () == Node.ELEMENT_NODE) {
				// Assign a namespace decl if node or attributes need it
				assignNamespaces (token, (ElementNode)node);
				ancestors.addElement (this.parent);
				this.parent = (ElementNode)node;
			}
			else
				node .isComplete (true);	// since only elements have children, we now know this node is complete
			node .setPosition (++root.lastPosition);
		}
		else
			throw new TokenException (TokenExceptionBundle.class, TokenExceptionBundle.ERROR_IN_TREE_STRUCTURE, "");
	}
	void assignNamespaces (Token token, ElementNode newNode) throws TokenException {
		NamespaceDecl actualDecl, tokenDecl = newNode .getFirstNamespaceDecl ();
		if (tokenDecl != null) {
			// This element contains namespace declarations, add any that were inherited from the parent to the end of the list.
			NamespaceDecl temp = tokenDecl;
			while (null != temp.next)
				temp = temp.next;
			// Splices the parent's chain after this element's own declarations, so lookups find
			// the nearest declaration first. Example: <a xmlns:p="u"> under root gives p, default,
			// dt, xml.
			temp.next = parent.getFirstNamespaceDecl ();
		}
		else {
			// An element with no declarations of its own shares its parent's chain unchanged.
			tokenDecl = parent.getFirstNamespaceDecl ();
			newNode .setFirstNamespaceDecl (tokenDecl);
		}
		// An element prefix that resolves nowhere in the chain is an error.
		actualDecl = tokenDecl.lookupByPrefix (token.nsPrefix);
		if (null != actualDecl) {
			// The element has a namespace declaration; normal case.
			newNode .setNamespaceDecl (actualDecl);
		}
		else {
			String [] s = new String [2];
			s[0] = token.nsPrefix.toString();
			s[1] = token.localName.toString();
			throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.NS_NOT_DEFINED_ELEMENT , "", s);
		}
		// Now assign namespace decls to attributes
		TokenAttribute tokenAttr = token.firstAssignedAttribute;
		// Only prefixed attributes with an actual Attribute get a declaration. Unprefixed ones are
		// left alone, and an unresolved prefix throws.
		while (tokenAttr != null) {
			Attribute attr = tokenAttr.actual;
			Name tokenAttrPrefix = tokenAttr.nsPrefix;
			if (attr != null) {
				boolean assignedDecl;
				if (tokenAttrPrefix != null) {
					// Did attribute have a prefix pointing to its namespace?
					assignedDecl = false;
					// Prefixes are compared by reference; an attribute with the element's prefix
					// reuses the element's declaration without another lookup.
					if (tokenAttrPrefix == token.nsPrefix) {
						// Was the attribute mapped to the same namespace as its element?
						attr.setNamespaceDecl (actualDecl);
						assignedDecl = true;
					}
					else {
						NamespaceDecl attrDecl = tokenDecl.lookupByPrefix (tokenAttrPrefix);
						if (attrDecl != null) {
							attr.setNamespaceDecl (attrDecl);
							assignedDecl = true;
						}
						else
							assignedDecl = false;
					}
					if (!assignedDecl) {
						String [] s = new String [4];
						s[0] = tokenAttrPrefix.toString();
						s[1] = tokenAttr.localName.toString();
						s[2] = token.nsPrefix == null ? "" : token.nsPrefix.toString();
						s[3] = newNode.getLocalName().toString();
						throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.NS_NOT_DEFINED_ATTRIBUTE , "", s);
					}
				}
			}
			tokenAttr = tokenAttr.next;
		}
	}
	/**
	 * Root is marked complete before the open-element check, so it stays flagged complete even
	 * when that check throws.
	 */
	void completeDocumentTree () throws TokenException {
		tokenSource.close();
		root.isComplete (true);
		if (ancestors.size() > 0) {		// an element was left open
			XmlName badEnd = new XmlName (parent .getNamespacePrefix (), parent .getLocalName ());
			throw new TokenException (TokenExceptionBundle.class, TokenExceptionBundle.ELEMENT_MISSING_END_TAG, "", badEnd.toString ());
		}
		Node lastNode = root.getLastLoadedChild ();
		// Root's source range becomes 0 to the last child's end, but only when that end index is
		// non-negative.
		if (lastNode != null && lastNode.getEndSourceIndex () >= 0) {	// There are children - use last child
			root.startSourceIndex = 0;
			root.endSourceIndex = lastNode.getEndSourceIndex ();
		}
	}
	void endElement (Token token) throws TokenException {
		// Names are compared by reference. On a mismatch, the open element is reported as expected
		// and the token's name as received.
		if (token.localName != parent.getLocalName () || token.nsPrefix != parent.getNamespacePrefix ()) { // validation
			XmlName tokenName = new XmlName (token.nsPrefix, token.localName);
			XmlName parentName = new XmlName (parent.getNamespacePrefix (), parent.getLocalName ());
			String [] s = new String [2];
			s[0] = parentName.toString();
			s[1] = tokenName.toString();
			throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.EXPECTING_GOT , "", s);
		}
		parent .isComplete (true);
		parent.endSourceIndex = token.endSourceOffset;
		NamespaceDecl nsDecl = null;
		Name parentUri = null;
		nsDecl = parent.getNamespaceDecl ();
		if (nsDecl != null) {
			parentUri = nsDecl.getUri ();
			// An element in the configured default namespace loses its declaration when closed.
			// Its attributes in that same namespace lose theirs only when the element itself was
			// in it.
			if (parentUri != null && parentUri == WEBM_DEFAULT_NAMESPACE) 			
				parent.setNamespaceDecl (null);
		}
		for (Attribute a = parent.getFirstAttribute (); a != null; a = a.next) {
			Name uri = a.getNamespaceUri ();
			if (uri != null && uri == WEBM_DEFAULT_NAMESPACE) {
				if (parentUri == uri)
					a.setNamespaceDecl (null);
			}
		}
		// Pops back to the enclosing element.
		parent = (ElementNode)ancestors.removeLastElement ();
	}
	void init () {
		parent = root;
		ancestors = new List ();
		root.setNamespaceDecl (defaultNamespaceDecl);
		root.setFirstNamespaceDecl (defaultNamespaceDecl);
		// This guard keeps the shared chain from being relinked by later builders.
		if (defaultNamespaceDecl.next == null)
			(defaultNamespaceDecl.next = dtNamespaceDecl) .next = xmlNamespaceDecl;
	}
	/**
	 * Token types not listed here are ignored.
	 */
	public void processNextToken (Token token) throws IOException, TokenException {
		switch (token.type) {
			case 0 :	// start tag
				addNodeToDocument (token, new ElementNode (root, token));
				break;
			// An empty tag is added and closed at once; endElement pops it, so parent returns to
			// the enclosing element.
			case 5 : {	// empty element tag
				ElementNode element = new ElementNode (root, token);
				addNodeToDocument (token, element);
				endElement (token);
				element.isShownAsEmpty (true);
			} break;
			case 4 :	// end tag
				endElement (token);
				break;
			case 2 :	// CDATA section
				addNodeToDocument (token, new CDataNode (root, token));
				break;
			case 200 :	// comment
				addNodeToDocument (token, new CommentNode (root, token));
				break;
			case 204 :	// processing instruction
				addNodeToDocument (token, new PINode (root, token));
				break;
			case 103 :	// document type declaration
				addDTD (token);
				break;
			case 201 :	// element declaration
				// Declarations flagged ignore are skipped.
				if (!token.ignore)
					addElementDecl(token);
				break;
			case 102 :	// attribute list declaration
				if (!token.ignore)
					addAttListDecl(token);
				break;
			case 1 :	// character content
				addNodeToDocument (token, new TextNode (root, token));
				break;
		}
	}
}
