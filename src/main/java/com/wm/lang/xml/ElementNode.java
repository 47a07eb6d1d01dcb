package com.wm.lang.xml;

import com.wm.lang.xml.resources.WMDocumentExceptionBundle;
import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenAttribute;
import com.wm.util.List;
import com.wm.util.Name;

/**
 * An element in a tree that is built on demand. Children are pulled from the document's tree
 * builder only when a getter needs them. Attributes and namespace declarations are kept in singly
 * linked lists.
 */
public class ElementNode extends SourceNode {

		Name localname;

		NamespaceDecl namespaceDecl;

		/**
		 * Stays -1 when the node was not built from a token. appendOriginalStartTag then generates
		 * the start tag instead of copying it from the source.
		 */
		int endStartTagIndex = -1; // register end of start tag
		
		/**
		 * Declarations owned by this node sit at the head of this list. Walks that stop at the
		 * first declaration with another owner rely on that order.
		 */
		NamespaceDecl firstNamespaceDecl;
	
		Attribute firstAttribute; // first attribute

		// Element children
		Node firstChild;	// first child of this
		Node lastChild;		// last child of this (just pointers to siblings)

	ElementNode()	{
	}
		
	ElementNode(Document doc)	{
		super(doc);
	}

	/**
	  * Derived constructor. 
	  *
	  * @param doc The parent document.
	  * @param token The element token.
	  */ 
	public ElementNode(Document doc, Token token) {
		this(doc);

		localname = token.localName;

		token.getStartSourceIndex();
		token.getEndSourceIndex();

		// Convert any attributes tokens to their corresponding attribute nodes.
		// Register any namespace declarations.
		//
		if (token.firstAssignedAttribute != null) {
            // foundUnique starts true when no id attribute names are configured, so the id search
            // is skipped. Once one attribute has been cached as unique, the remaining attributes
            // skip the search too.
            List idAttrLocalNames = document.idAttrLocalNames;
            //only do the search for idattrs if we need to.
            boolean foundUnique = (idAttrLocalNames == null);
			for (TokenAttribute tokenAttr=token.firstAssignedAttribute; tokenAttr != null; tokenAttr = tokenAttr.next) {

				Name attrLocalName = tokenAttr.localName;
				Name attrNSPrefix = tokenAttr.nsPrefix;
				if (attrNSPrefix == null) {
					// Names are compared by identity. This works only when equal names share one
					// Name instance.
					if (attrLocalName == document.xmlnsName) {
						// A bare xmlns attribute declares the default namespace, so the prefix is
						// null. It is not stored as an attribute.
						assignNamespaceDecl(null, Name.create(tokenAttr.value));
					} else {
						// Add new attribute and its value onto the list of attributes for this node
						Attribute attr = new Attribute(attrLocalName, tokenAttr.value);
						attr.next = firstAttribute; // we place at the head since order is not significant
						firstAttribute = attr;
						// Links the token attribute to the node attribute built from it.
						tokenAttr.actual = attr;
							if (foundUnique)
								continue;
							// Counts down from idAttrLocalNameCount - 1 to 0.
							for (int idAttrIndex = document.idAttrLocalNameCount; --idAttrIndex >= 0; ) {
								if (idAttrLocalNames.elementAt(idAttrIndex) == attrLocalName &&
								    document.cacheIfUnique(this, token.nsPrefix, token.localName, tokenAttr.nsPrefix, attrLocalName, tokenAttr.value)
									)
                                    foundUnique = true;
							}						

					}
				} else  if (attrNSPrefix == document.xmlnsName) {
					// An xmlns:p attribute declares prefix p and is not stored as an attribute.
					assignNamespaceDecl(attrLocalName, Name.create(tokenAttr.value)); // does not allocate memory if namespace already declared
				} else {
					// Add new attribute and its value onto the list of attributes for this node
					Attribute attr = new Attribute(attrLocalName, tokenAttr.value);
					attr.next = firstAttribute; // we place at the head since order is not significant
					firstAttribute = attr;
					tokenAttr.actual = attr;
						if (foundUnique)
							continue;
						for (int idAttrIndex = document.idAttrLocalNameCount; --idAttrIndex >= 0; ) {
							if (idAttrLocalNames.elementAt(idAttrIndex) == attrLocalName && document.cacheIfUnique(this, token.nsPrefix, token.localName, tokenAttr.nsPrefix, attrLocalName, tokenAttr.value))
                                foundUnique = true;
						}
				}
			}
		}

		startSourceIndex = token.startSourceOffset;
		endSourceIndex = token.endSourceOffset;

		// Always set endStartTagIndex so we know were the start tag ended.
		// This facilitates returning the original format rather than generating new markup...
		endStartTagIndex = token.endSourceOffset;

	}
	   
	ElementNode(Document doc, Name nsUri, Name lname)	{
		super(doc);
		localname = lname;
	}

	// copy constructor; the copy shares children, attributes and namespace declarations
	protected ElementNode(ElementNode node) {
		super(node);
		localname = node.localname;
		namespaceDecl = node.namespaceDecl;
		endStartTagIndex = node.endStartTagIndex;
		firstChild = node.firstChild;
		lastChild = node.lastChild;
		firstNamespaceDecl = node.firstNamespaceDecl;
		firstAttribute = node.firstAttribute;
	}

/**
  * Add the Node as the (last) child of this.
  *
  * @param  node	The node instance to add to the end of this' child list
  */
public final void addChild(Node node)	{

		// Expects a single detached node. For a chain of siblings use addChildren, or lastChild
		// would stop short of the real end.
		if (firstChild == null)	{
			firstChild = node;
			lastChild = node;
            node.parent = this;
		} else {
			node.prev = lastChild;
			lastChild.next = node;
			lastChild = node;
            node.parent = this;
		}
}

/**
  * Add this' child node(s) include all possible siblings.
  * 
  * @param node The first of recipient node and perhaps its sibling nodes to add to this.
  * @throws WMDocumentException
  */
public final void addChildren(Node node) throws WMDocumentException	{

		if (firstChild == null)	{
			firstChild = node;
			node.parent = this;
		} else {
			node.prev = lastChild;
			lastChild.next = node;
			node.parent = this;
		}

		// walk all the siblings to find the new last child
		lastChild = node;
		// Walks to the end of the added chain. For example, adding a chain a, b, c leaves
		// lastChild at c.
		for (node = node.getNextSibling(); node != null; node = node.getNextSibling())
			lastChild = node;
}

/**
  * Write the end tag of this element
  * - generate markup --- don't copy from source.
  */
void appendGeneratedEndTag(StringBuffer sb)	{
	sb.append("</");
	// The prefix is written only when the declaration also has a uri. slowGetNodeName follows the
	// same rule.
	if (namespaceDecl != null && namespaceDecl.uri != null && namespaceDecl.prefix != null) {
		sb.append(namespaceDecl.prefix.toString());
		sb.append(':');
	}
	sb.append(localname.toString());
	sb.append('>');
}

/**
  * Dump the whole tree down from this node onward
  * - generate markup --- don't copy from source.
  */
public void appendGeneratedMarkup(StringBuffer sb) throws WMDocumentException	{

		// When the start tag was closed with "/>", no end tag may follow.
		boolean shownempty = appendGeneratedStartTag(sb);

	  for (Node node=getFirstChild(); node != null; node = node.getNextSibling())	{

		   // A node listed as its own child would recurse here without end.
		   if (node == this) {  
				throw new WMDocumentException(WMDocumentExceptionBundle.class, WMDocumentExceptionBundle.NODE_IS_THIS, "");
		   }

		   // False nodes contribute no generated markup.
		   if (!node.isFalseNode())
				node.appendGeneratedMarkup(sb);

	   }

	   if (!shownempty)
			appendGeneratedEndTag(sb);
	
}

/**
  * Write the Start-tag; NS definition and any attributes. Return true if shown
  * as empty tag. Otherwise false is returned.
  */
public boolean appendGeneratedStartTag(StringBuffer sb) throws WMDocumentException	{
		
	    if (namespaceDecl != null && namespaceDecl.uri != null && namespaceDecl.prefix != null) {
			sb.append('<');
			sb.append(namespaceDecl.prefix.toString());
			sb.append(':');
			sb.append(localname.toString());
		} else {
			sb.append('<');
			sb.append(localname.toString());
		}

		// now we write all of the namespace definitions for this node
		// * Only those declarations that were assigned to this node
		//
	    NamespaceDecl decl = firstNamespaceDecl;
		if (decl != null)	{

			// Only the declarations owned by this node are written. Inherited ones at the tail of
			// the list are skipped.
			while (decl != null && decl.owner == this)	{
				sb.append(' ');
				decl.appendGeneratedMarkup(sb);
				decl = decl.next;
			}
		}

		// The canonicalize flag is static on Document, so it switches the output for all
		// documents. In canonical mode attributes are sorted and "/>" is never used.
		if (!Document.canonicalize) {

			// now we must write the attributes
			Attribute attr = firstAttribute;
			if (attr != null)	{
				while (attr != null)	{
					sb.append(' ');
					attr.appendGeneratedMarkup(sb);
					attr = attr.getNext();
				}
			}

			// getFirstChild may pull tokens first, so the empty form is chosen only when the
			// element really has no children.
			if (getFirstChild() == null	&& isShownAsEmpty()) {
				sb.append("/>");
				return true;
				// we are done ...
			}

			sb.append('>');
			return false;

		} else {

			// Counting the attributes
			if (firstAttribute != null) {
			
				int size = 0;
				Attribute attr = firstAttribute;
				while (attr != null) {
					size++;
					attr = attr.getNext();
				}

				Attribute[] sortedAtts = new Attribute[size];
				int i=0;
				attr = firstAttribute;
				while (attr != null) {
					sortedAtts[i++] = attr;
					attr = attr.getNext();
				}

				// bubble sort the attributes by local name
				while (--size > 0) {
					for (i=0; i<size; i++) {
						if (sortedAtts[i].getLocalName().toString().compareTo(sortedAtts[i+1].getLocalName().toString()) > 0) {
							Attribute savedAtt = sortedAtts[i];
							sortedAtts[i] = sortedAtts[i+1]; 
							sortedAtts[i+1] = savedAtt;
						}
					}
				}

				for (i=0; i<sortedAtts.length; i++) {
						sb.append(' ');
						sortedAtts[i].appendGeneratedMarkup(sb);
				}
			}

			// Canonical output always writes a separate end tag, even for an empty element.
			sb.append('>');
			return false;

		}

}

/**
 * Copies the original start tag from the source. If endStartTagIndex is negative then we cannot
 * access the original text so we generate the start tag instead.
 *
 * @param sb The output buffer.
 * @throws WMDocumentException
 */
public void appendOriginalStartTag(StringBuffer sb) throws WMDocumentException	{
	if (endStartTagIndex < 0) {
		appendGeneratedStartTag(sb);
	} else {
		// Both indexes come from the same token, so this copies the start tag text exactly as it
		// appeared.
		document.sourceBuffer.appendString(sb, startSourceIndex, endStartTagIndex);
	}
}

/**
  * Copy any textnode content available in this' subtrees (children), squeezing
  * white space. False nodes are skipped.
  * 
  * @param buffer The output buffer.
  * @param recurse Include subtrees.
  * @param previousWhiteSpace Set if the buffer currently ends on a white space
  * @return Set if current offset in buffer ends on a white space
  * @throws WMDocumentException 
  */ 
boolean appendSqueezedText(StringBuffer buffer, boolean recurse, boolean previousWhiteSpace) throws WMDocumentException	{

	Node node;

	for (node=getFirstChild(); node != null; node = node.getNextSibling())	{

		if (!node.isFalseNode()) {
		   // Without recurse, only direct text children contribute.
		   if (recurse || node.isTextNode()) // one of two rules
			    previousWhiteSpace = node.appendSqueezedText(buffer, recurse, previousWhiteSpace);
		}

	}

	return previousWhiteSpace;
}

void appendText(StringBuffer buffer, boolean recurse) throws WMDocumentException	{

	Node node;

	for (node=getFirstChild(); node != null; node = node.getNextSibling())	{
		if (!node.isFalseNode()) {
		   if (recurse || node.isTextNode())
				node.appendText(buffer, recurse);
		}
	}

}

/**
  * Assign this element an addition to its list of attributes
  * @param uri
  * @param localname
  * @param attrValue
  */
public void assignAttribute(Name uri, Name localname, String attrValue) throws WMDocumentException	{

    // these attributes may have namespace or local uris
    // Of course we have to compare both localURI AND name
    Attribute attr = findAttribute(uri, localname);

    // An attribute matching the name and uri keeps its place and only gets the new value. With a
    // null uri, the first attribute of that name in any namespace is overwritten.
    if (attr != null) {
        attr.value = attrValue;
        return;
    }

    attr = new Attribute(localname, attrValue);

    // check if namespace has been previously declared
    if (uri != null) {
    	// The uri must be declared on this node or an ancestor. Otherwise this throws before the
    	// new attribute is linked in, and the list is left unchanged.
    	attr.namespaceDecl = lookUpInScopeNSDeclByURI(uri);
        if (attr.namespaceDecl == null) {
        	String[] messageArgs = {uri.toString(), slowGetNodeName().toString()};
            throw new WMDocumentException(WMDocumentExceptionBundle.class, WMDocumentExceptionBundle.URI_NOT_DECLARED, "", messageArgs);
        }
    }

    attr.next = firstAttribute;	// we place these attrs at the begining
    firstAttribute = attr;

    List idAttrLocalNames = document.idAttrLocalNames;
	if (document.idAttrLocalNameCount != 0) {
		for (int idAttrIndex = document.idAttrLocalNameCount; --idAttrIndex >= 0; ) {
			if (idAttrLocalNames.elementAt(idAttrIndex) == localname) {
				Name attrPrefix = null;
				if (uri != null) {
					// Non-null here, because an undeclared uri has already thrown above.
					attrPrefix = attr.namespaceDecl.prefix;
				}
				// Stops at the first successful cache; later id names are not checked.
				if (document.cacheIfUnique(this, getNamespacePrefix(), this.localname, attrPrefix, localname, attrValue)) {
					return;
				}
			}
		}
	}

}

/**
  * Assign a new namespace definition to this element node.
  * @prefix The namespace prefix; null if default
  * @uri 	The namespace; null is ok legal value
  */
public void assignNamespaceDecl(Name prefix, Name uri) {

	// If this node already declares the prefix, its uri is replaced.

	if (firstNamespaceDecl != null)	{
		// Only declarations owned by this node are searched. Redeclaring a prefix here replaces
		// its uri instead of adding a duplicate.
		for (NamespaceDecl decl=firstNamespaceDecl; decl != null && decl.owner == this; decl = decl.next) {
			if (decl.prefix == prefix) {
				decl.uri = uri;
				return;
			}
    	}
	}

	NamespaceDecl decl = new NamespaceDecl(prefix, uri, this);
	decl.next = firstNamespaceDecl;		// order is not significant
	firstNamespaceDecl = decl;

}

/**
  * Method to check if this node is of type: name space and LOCALname.
  * @param name
  * @param URI
  * @return
  */
public boolean equals(String name, String URI)	{
   
   // This overloads Object.equals rather than overriding it. A null name throws
   // NullPointerException. A null or empty URI matches only an element without a namespace uri.
   if (name.equals(getLocalName().toString())) {
       Name uriName = getNamespaceUri();
       String nsuri = (uriName == null) ? null : uriName.toString();
       if (nsuri == null) {
           if (URI == null || URI.equals(""))
               return true;
       } else {
           if (nsuri.equals(URI))
				return true;
       }
   }

   return false;
}

/**
  * Subroutine to match an attribute
  *
  * 1) localUri matches and namespace also must, except if localUri is null then
  * any namespace is a match...
  */
Attribute findAttribute(Name uri, Name name)	{

	        // Returns the first match in list order. New attributes go to the head, so that is the
	        // most recently added one.
	        Attribute     att = firstAttribute;
	        for (; att != null; att = att.next) {
	            if (att.localname == name) {
	               if (uri == null)
				       return att;
				   if (att.namespaceDecl != null && att.namespaceDecl.uri == uri)
						return att;
					// else continue... till next
				}
	        }

	    return  null;
	}

/**
  * Get attribute value given namespace and localname
  * 1) if the nsuri = null then we dont care what namespace it comes from
  * 2) if the nsuri is assigned we do compare on both namespace... and localname
  *
  * @param nsuri the name space uri; can be null
  * @param localname the local name; is matched
  */
public String getAttributeValue(Name nsuri, Name localname)	{
		Attribute processingAtt = firstAttribute;

		for (; processingAtt != null; processingAtt = processingAtt.next)	{
		 do {
		    if (localname == processingAtt.localname) {
			   if (nsuri == null)
				   return processingAtt.value;
			   if (processingAtt.namespaceDecl != null && processingAtt.namespaceDecl.uri == nsuri)
				   return processingAtt.value;
			}
		 } while (false);
		}

		return null;	// no match...

}

/**
  * Gets (a clone of) the node.
  *
  * @see SourceNode
  * @return  A clone of this node.
  */
public Node getClone()
{
   // Shallow copy: children, attributes and namespace declarations are shared with the original.
   return (Node)new ElementNode(this);
}

/**
 * Accessor method
 * @return
 */
int getEndStartTagIndex() {
	return endStartTagIndex;
}

/**
  * Get first attribute of this node.
  *
  * @see Attribute
  * @return  The first attribute object in a possible list of attributes.
  */
public Attribute getFirstAttribute()
  {
	return firstAttribute;
  }

/**
  * Pulls tokens from the tree builder until this node is complete or has a first child.
  */	
public Node getFirstChild() throws WMDocumentException {

	// note: --- pull if needed ... 
	while (!isComplete() && firstChild == null) {
			// Each pull may add children or complete this node. The loop ends as soon as either
			// happens.
			document.getTreeBuilder().processNextToken();
	}

	return firstChild;
}

/**
  * Get the first child node if there is one... we do not force things if there is no
  * child currently present. This call will never throw an exception since no error or
  * pull would be caused by this call.
  *
  * @return The (current) first child; null if nothing assocated with this node.
  */
public Node getFirstLoadedChild()	{
	return firstChild;
}

/**
 * Accessor method.
 * @return
 */
public NamespaceDecl getFirstNamespaceDecl() {
	return firstNamespaceDecl;
}

/*
  * Get a formated listing of all in-scope namespaces
  */
public String getInScopeNSDecls() {
  StringBuffer sb = new StringBuffer();
  NamespaceDecl ns = firstNamespaceDecl;
  while (ns != null) {
	  sb.append(String.valueOf(ns.getPrefix()) + "=" + ns.getUri() + "\n");
	  ns = ns.next;
  }

  return sb.toString();
}

/**
  * Pulls tokens from the tree builder until this node is complete.
  *
  * @see Node
  * @return  The last child node of this node
  */
public Node getLastChild() throws WMDocumentException	{
  
	// note: --- pull if needed ... 
	while (!isComplete())
			document.getTreeBuilder().processNextToken();
		
	return lastChild;
}

/**
  * Get the last child loaded so far, without pulling.
  *
  * @see Node
  * @return The last child node.
  */
public Node getLastLoadedChild()	{
	return lastChild;
}

/**
 * Accessor method.
 * @return
 */
public Name getLocalName() {
    return localname;
}

/**
 * Accessor method
 * @return
 */
NamespaceDecl getNamespaceDecl() {
	return namespaceDecl;
}

/**
  * Get the namespace prefix.
  * @return
  */
public Name getNamespacePrefix() {
	if (namespaceDecl == null) {
	    return null;
	}
	return namespaceDecl.prefix;
}


public Name getNamespaceUri() {
	if (namespaceDecl == null) {
	    return null;
	}
	return namespaceDecl.uri;
}

/**
  * Get the node (instance) representing next child given reference to
  * the previous on the sibling list.
  *
  * @param previousChild	A child node of this
  * @see Node
  * @return The next sibling of this child; null if there is none
  */
public Node getNextLoadedChild(Node previousChild)	{
	// Does not pull: it may return null while more children are still unread.
	return previousChild.next;	// simply return the next node
}

/**
 * Get the namespace declaration owned by this node following prevDecl.
 * @param prevDecl the previous declaration; null to get the first one
 * @return the next declaration owned by this node; null if there is none
 */
public NamespaceDecl getNextNamespaceDecl(NamespaceDecl prevDecl) {
  if (prevDecl == null) {
	  if (firstNamespaceDecl == null) {
		  return null;
	  }
	  // Returns only declarations owned by this node; null when the head belongs to an ancestor.
	  if (firstNamespaceDecl.owner != this) {
		  return null;
	  }
	  return firstNamespaceDecl;
  }
  if (prevDecl.next == null) {
	  return null;
  }
  if (prevDecl.next.owner != this) { //exhausted ns declarations of current element node
	  return null;
  }
  return prevDecl.next;
}

/**
  * Get the next sibling of the given child of this parent.
  *
  * @param   child	An already exisiting child node.
  * @return  The next sibling after the child.
  */
public Node getNextSiblingOfChild(Node child)  throws WMDocumentException {
	return child.getNextSibling();
}

/**
  * Used as a general indication for all nodetypes
  */	
public int getNodeType()	{
	return 2;
}

/**
  * Represent the "previous sibling" ...
  *
  * Note: Cannot Pull on demand.
  *
  * @param child A child node
  * @return The sibling of child before recepient this; null if there is none.
  */
public Node getPreviousSiblingOfChild(Node child)	{
	return child.prev;
}

/**
  * Get the text contents of this element's subtree.
  *
  * @return The text of this node or an "empty string" if this has no children.
  */
public String getText() throws WMDocumentException	{

	Node         node = getFirstChild(); // force-pull

	// getFirstChild pulls until a child exists or the element is complete, so null means there are
	// truly no children.
	if (node == null)	{	// no children!?
		return "";
	}

	StringBuffer buffer = new StringBuffer();	// start with an empty text

	// XML text is copied as is. Otherwise white space is squeezed, starting as if the buffer did
	// not end on white space.
	if (isXML())	{
		appendText(buffer, true);
	} else {
	    appendSqueezedText(buffer, true, false);
	}

	return  buffer.toString();
}

/**
 * Copy source buffer from startSourceIndex to endSourceIndex. Remove markup.
 *
 * @return
 * @throws WMDocumentException
 */
public String getTextAsData() throws WMDocumentException {
	StringBuffer sb = new StringBuffer();
	appendTextAsData(sb, this);	
	return sb.toString();
}

/**
 * Like getText, but only direct text children are used, not text inside nested elements.
 */
public String getTextOfChildren() throws WMDocumentException	{

		Node         node = getFirstChild(); // force-pull

		if (node == null)	{	// no children!?
			return "";
		}

		StringBuffer buffer = new StringBuffer();	// start with an empty text

		if (isXML())	{
			appendText(buffer, false);
		} else	{
			appendSqueezedText(buffer, false, false);
		}

		return  buffer.toString();
}

/**
 * Inserts a new node.
 *
 * @param insertBeforeNode The node used as guide where nodeToInsert is to be inserted.
 * @param nodeToInsert The new node that is to be set.
 * @throws WMDocumentException
 */
public void insertChildNode(Node insertBeforeNode, Node nodeToInsert) throws WMDocumentException {

	// insertBeforeNode must already be a child. With no previous sibling it is taken to be the
	// first child, and firstChild must be non-null. lastChild never changes, because nothing is
	// inserted at the end.
	if (insertBeforeNode.prev == null) {
		nodeToInsert.prev = null;
		nodeToInsert.next = firstChild;
		firstChild.prev = nodeToInsert;
		firstChild = nodeToInsert;
		nodeToInsert.parent = this;
	} else {
		insertBeforeNode.prev.next = nodeToInsert;
		nodeToInsert.prev = insertBeforeNode.prev;
		nodeToInsert.next = insertBeforeNode;
		insertBeforeNode.prev = nodeToInsert;
		nodeToInsert.parent = this;
	}

}

/**
  * Override Node's to set isLastSibling Indicator if we are more than simply ready...
  */
public void isComplete(boolean val)	{

	super.isComplete(val);
	// Once complete, no more children can arrive, so the current last child is final.
	if (lastChild != null && val)
		lastChild.isLastSibling(true);
}

public NamespaceDecl lookUpInScopeNSDeclByPrefix(Name prefix) {
    if (firstNamespaceDecl == null) {
	    return null;
    }

    return firstNamespaceDecl.lookupByPrefix(prefix);
}

public NamespaceDecl lookUpInScopeNSDeclByURI(Name uri) {

	// A null uri finds nothing. It does not look up the default namespace.
	if (uri == null || firstNamespaceDecl == null) {
		return null;
	}
	return firstNamespaceDecl.lookupByUri(uri);

}

public void removeAttribute(Name namespaceUri, Name localName) {
	Attribute        att = firstAttribute;
    Attribute prevAtt = null;
    for (; att != null; att = att.next) {	    	    
    	// Both parts are compared by identity. A null namespaceUri matches only attributes whose
    	// namespace uri is null, unlike findAttribute. Only the first match is removed.
    	if (att.getLocalName() == localName && att.getNamespaceUri() == namespaceUri) {
    		break;
    	} else {
    		prevAtt = att;
    	}
    }
    if (att != null) {
    	if (prevAtt == null) {
    		firstAttribute = att.next; //removed the first attribute
    	} else {
    		prevAtt.next = att.next;
    	}
    }
}

/**
  * Remove the pointer to the indicated child (instance) of this element node
  * The node instance will exist in memory after a call to this method
  *
  * @param node	A child node instance
  */
public void removeChild(Node node)	{

		// we set the node i.e previous and next pointers and
		// toggle the pointer of adjoining elements on each side

	  Node         nextsibling = null, prevsibling = null;

	  // node must be a child of this element. The last-sibling flags are moved so that the new
	  // last child carries it.
	  if (node == firstChild && node == lastChild) {// only 1 child
			lastChild = null;
			firstChild = null;
			node.isLastSibling(false);
	  }
	  else if (node == firstChild)	{ // 1st node of many
			firstChild = node.next;
			firstChild.prev = null;
	  }
	  else if (node == lastChild)	{
			lastChild = node.prev;
			lastChild.next = null;
			lastChild.isLastSibling(true);
			node.isLastSibling(false);
	  } else {	// inbetween
			nextsibling = node.next;	// child at node's next
			prevsibling = node.prev;	// child at node's previous
			nextsibling.prev = prevsibling;
			prevsibling.next = nextsibling;
	  }

	  // now reset node's pointers: parent, previous and next
	  node.parent = null;
	  node.prev = null;
	  node.next = null;
}

/**
 * Remove name space of this element node
 */
public void removeNamespaceDecl(Name prefix) {
    NamespaceDecl decl = firstNamespaceDecl;
    NamespaceDecl prevDecl = null;
	// Removes the first declaration in the list with this prefix, compared by identity.
	for (; decl != null && decl.getPrefix() != prefix; decl = decl.next) {
		prevDecl = decl;
	}
	if (decl != null) { //found namespace decl for this prefix
		if (prevDecl == null) { //removing the first declaration
			firstNamespaceDecl = decl.next;
		} else {
			prevDecl.next = decl.next;
		}
	}
}

/**
 * Accessor method
 * @param val
 */
void setEndStartTagIndex(int val) {
	endStartTagIndex = val;
}

/**
  * Assign firstChild .. helper
  * 
  * @param first The first child node
  */
void setFirstChild(Node first)	{
	firstChild = first;
}

/**
 * Accessor method
 * @param nsdecl
 */
void setFirstNamespaceDecl(NamespaceDecl nsdecl) {
	firstNamespaceDecl = nsdecl;
}

/**
 * Accessor method
 * @param name
 */
void setLocalName(Name name) {
	localname = name;
}

/**
 * Accessor method for namespace; a declaration with an empty uri clears the namespace
 * @param nsdcl
 */
void setNamespaceDecl(NamespaceDecl nsdcl) {
	// A declaration whose uri is the empty string leaves the element in no namespace.
	if (nsdcl != null && nsdcl.uri != null && nsdcl.uri.toString() != null && nsdcl.uri.toString().length() == 0) {
		namespaceDecl = null;
	} else {
		namespaceDecl = nsdcl;
	}	
}

/**
 * Util method to get the fully-qualified name of this element node.
 * @return
 */
String slowGetNodeName() {
	// The prefix is shown only when both prefix and uri are set; otherwise just the local name.
	if (namespaceDecl == null || namespaceDecl.uri == null || namespaceDecl.prefix == null) {
		return localname.toString();
	}
	return namespaceDecl.prefix.toString() + ":" + localname.toString();
}

/**
 * Label this node with name for debugging and display purposes.
 */
public String toString() {

	if (getNamespaceDecl() == null) {
		return "Element: " + getLocalName().toString();
	}

	return "Element: " + getNamespaceDecl().getPrefix() + ":" + getLocalName().toString();
}

}
