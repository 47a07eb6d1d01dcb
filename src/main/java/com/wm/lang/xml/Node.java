package com.wm.lang.xml;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.xml.token.HtmlType;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.coder.RemoteReferenceCodable;

import java.net.URL;

/** 
 *  Node represents the nodes in the XML document tree model. It is a base class for
 *  Document, Element, Attribute, and other model classes.
 *
 *  @exclude
 */ 

public abstract class Node implements RemoteReferenceCodable {

    /** Constant indicating a Document node type.
     *  @see #getNodeType
     */ 
    public static final int DOCUMENT_NODE        = 1;

    /** Constant indicating an Element node type.
     *  @see #getNodeType
     */ 
    public static final int ELEMENT_NODE         = 2;

    /** Constant indicating a Text node type.
     *  @see #getNodeType
     */ 
    public static final int TEXT_NODE            = 3;

    /** Constant indicating a CDATA node type.
     *  @see #getNodeType
     */ 
    public static final int CDATA_NODE           = 4;

    /** Constant indicating a PI (processing instruction) node type.
     *  @see #getNodeType
     */ 
    public static final int PI_NODE              = 5;

    /** Constant indicating a Comment node type.
     *  @see #getNodeType
     */ 
    public static final int COMMENT_NODE         = 6;

    /** Constant indicating a source node type.
     *  This is used for storing unparsed input.
     *  @see #getNodeType
     */ 
    public static final int SOURCE_NODE         = 7;

    /** Array of strings identifying various node types.
     *  Strings must be in the same order as node integer types.
     */
    static final String[] typeString =
        { "Unknown", "Document", "Element", "Text", "CDATA", "PI",
            "Comment", "Source" ,"Text" };

    /** Flag to register the node being the last of the list of its sibling. */
    static final short FLAG_IS_LAST_SIBLING = 1;

    /** Flag to register if the node is of an HTML document. */
    static final short FLAG_IS_HTML = 2;

    /** Flag to register if the node is always shown as an empty element. */
    static final short FLAG_IS_EMPTY_ELEMENT = 4;

    /** Flag to register if the node is a complete node in the document, including children. */
    static final short FLAG_IS_COMPLETE = 8;

    /** Flag to register that when URL was loaded qualification actually happened. */
    static final short FLAG_URL_WAS_QUALIFIED = 16;

    /** The document that this node is ultimately apart of. */
    Document document;
    /**
     * The position of this node in the document, or -1 if not assigned.
     */
    int position;

   /** Some flags, see above. */
   short multiflags;

    /** Parent of the node */
    Node parent;

    /** Previous sibling of the node */
    Node prev;

   /** Right sibling of the node, links forward in the list. */
    Node next;

    /** Creates a new node for the given document.
     */
    public Node (Document doc) {
      document = doc;
      // -1 marks a position not yet assigned.
      position = -1;
    }

    /** Copy constructor. */
    Node (Node node) {
      // The copy keeps the document and the flags, including FLAG_IS_LAST_SIBLING, but gets no
      // parent, no siblings and no position.
      document = node.document;
      position = -1;
      multiflags = node.multiflags;
    }

    /**
     * Adds <code>child</code> to this node's list of children.
     * If this is not a container Node type, no child is added.
     * @param child node to be appended to this node's list of children.
     * @see #insertChildNode
     * @see #removeChild
     */ 
    public void addChild (Node child) {}

    /** Adds <code>child</code> as a fostered child.
     * @param child node to be appended to this node's list of children.
     * @see #insertChildNode
     * @see #removeChild
     */ 
    public void addFosterChild (Node child) { }

    /*-- debug stuff --*/
    /**
     * This appends the node with its descendants, one line per node,
     * indented by level.  This is not standard and used only for debugging
     * and examining the tree.
     * @param  buf StringBuffer to append to.
     * @param  levels the indentation level of this node
     * @exception WMDocumentException if an error occurs
     */
    void appendFormatedMarkup (StringBuffer buf, int levels)
                             throws WMDocumentException {
      // Each node starts a new line with its position and a tab, followed by two spaces per level.
      buf.append ( new StringBuffer("\n")
                      .append(getPosition())
                      .append("\t").toString());
      appendTabs (buf, levels);

      // Text and comment nodes print their trimmed text in brackets instead of markup.
      if (isTextNode() || (getNodeType() == COMMENT_NODE)) {
        String stripped = getText().trim();
        int len = stripped.length();
        // Text longer than 20 characters keeps only its first and last 10.
        // "abcdefghij0123456789ABCDEFGHIJ" (30 characters) prints as "abcdefghij...ABCDEFGHIJ".
        if (len > 20)
          stripped = new StringBuffer(String.valueOf(stripped.substring (0, 10)))
                         .append("...").append(stripped.substring (len - 10, len)).toString();
        buf.append(new StringBuffer("[").append(
                         stripped).append("]").toString());
      } else {
        if ((getNodeType() == Node.ELEMENT_NODE) ||
            (getNodeType() == Node.DOCUMENT_NODE)) {
          // For elements and documents, an exception is printed to standard error and the rest of
          // this subtree is skipped, so the dump goes on with the siblings. For other node types
          // it propagates.
          try {
                 // errors while appending the start tag or the children
                 // are only reported
            this.appendGeneratedStartTag(buf);

                 // then append all children
            for (Node child = getFirstChild();
                    child != null;
                    child = getNextSiblingOfChild(child))
              child.appendFormatedMarkup (buf, levels + 1);

          } catch (WMDocumentException wme) {
            System.err.println (new StringBuffer("WMDocumentException caught: ").append(wme.getMessage()).toString());
          }
        } else {

          /* other node types only show their start tag */
          this.appendGeneratedStartTag(buf);
        }
      }
    }

    /**
     * Concatenates generated closing tags onto the
     * given context. 
     */
    void appendGeneratedEndTag (StringBuffer strbuf) {}

    /**
     * Concatenates the markup representing this node onto the context
     * of the specified context.
     */
    public abstract void appendGeneratedMarkup (StringBuffer strbuf)
                                           throws WMDocumentException;

    public boolean appendGeneratedStartTag (StringBuffer strbuf) throws WMDocumentException { return false; }

    public abstract void appendOriginalMarkup (StringBuffer strbuf) 
                                          throws WMDocumentException;

    public void appendOriginalStartTag (StringBuffer strbuf) throws WMDocumentException {}

    /** Appends the squeezed text of this node, if any.
     *
     *  @param strbuf    a StringBuffer that will have the text appended to it
     *  @return true     if text found and appended
     *  @exception       WMDocumentException if an error occurs
     */
    boolean appendSqueezedText (StringBuffer strbuf,
                                boolean force,
                                boolean singlePass)
                             throws WMDocumentException { return false; }

    /**
     * Concatenates to the given buffer an indentation
     * equivalent to the specified level.
     * <p> <b>note:</b> this is not standard and provided for
     * formatting the resulting tree for easier display and diagnosis.
     *
     * @param buf      the buffer to concatenate to.
     * @param levels   the number of indentation steps to add to the buffer.
     */
    void appendTabs (StringBuffer buf, int levels) {

      String tabber = "  ";

      for (int i = 0; i < levels; i++) {
        buf.append (tabber);
      }
    }

    /** Appends the text of this node, if any.
     *  @param buf    a StringBuffer that will have the text appended to it
     */
    void appendText (StringBuffer buf, boolean keep) 
                 throws WMDocumentException
    {
    }
    
    /** Appends all TextNode children as data.
     *  @param strbuf    a StringBuffer that will have the data appended to it
     *  @return true     if text found and appended
     */
    static boolean appendTextAsData (StringBuffer strbuf, Node root) 
           throws WMDocumentException {

      // NOTE:
      // functions like "appendText" or "appendTextOfChildren" cannot be reused here,
      // as the text on the immediate children is also considered.

      Node p1 = root.getFirstChild ();
      if (p1 == null) return false;
      // The method treats one child, exactly two children and three or more children separately.
      // p1, p2 and p3 are the first three siblings, and p3 only decides which case applies.
      Node p2 = root.getNextSiblingOfChild(p1);

      Node p3 = null;
      if (p2 != null)
          p3 = root.getNextSiblingOfChild(p2);

      // A single child adds either its own text, with no text on either side, or the text
      // collected from its own children. A false node adds nothing.
      if (p2 == null) {
          if (p1.isTextNode()) {
              return p1.appendTextAsData(strbuf, false, false);
          } else if (!p1.isFalseNode()) {
              return appendTextAsData(strbuf, p1);
          } else {
              return false;
          }
      }

      if (p3 == null) {

        // gotChars records whether the previous sibling added anything. A separating space is
        // written only after a sibling that did.
        boolean gotChars = false;
        if (p1.isTextNode ()) {
          gotChars = p1.appendTextAsData(strbuf, false, p2.isTextNode());
        } else if (!p1.isFalseNode()) {
          gotChars = appendTextAsData(strbuf, p1);
        }

        // Two adjacent text nodes are joined without a space. p1 was told that text follows it,
        // and p2 is told that text lies before it.
        if (p2.isTextNode()) {
          if (p1.isTextNode()) {
            return (p2.appendTextAsData(strbuf, true, false)||gotChars);

          } else if (gotChars){
            // The space is written before it is known whether p2 adds anything, and is cut again
            // with setLength if p2 adds nothing. "ab" from an element followed by an empty text
            // node stays "ab"; otherwise it becomes "ab", a space, then p2's text.
            strbuf.append (' ');
            if (!p2.appendTextAsData(strbuf, false, false))
              strbuf.setLength(strbuf.length() - 1);
            return true;

          } else {
              return p2.appendTextAsData(strbuf, false, false);
          }

        } else if (!p2.isFalseNode()) {
            if (gotChars) {
                strbuf.append (' ');
                if (!appendTextAsData(strbuf, p2))
                    strbuf.setLength (strbuf.length() - 1);
                return true;
            }
            else {
                return appendTextAsData(strbuf, p2);
            }
        } else {
            return false;
        }
      }

      // With three or more children, three flags roll forward one sibling per pass:
      // pLeftNeighborIsText, originalIsText for the sibling being written (p1), and
      // pRightNeighborIsText for the one after it (p2).
      boolean originalIsText = p1.isTextNode ();
      boolean pRightNeighborIsText = p2.isTextNode ();

      // p1 
      boolean gotChars = false;
      if (originalIsText) {
          gotChars = p1.appendTextAsData (strbuf, false, pRightNeighborIsText);
      } else if (!p1.isFalseNode()) {
        gotChars = appendTextAsData(strbuf, p1);
      }

      // anyChars becomes the return value. It turns true once any sibling has added text and never
      // goes back.
      boolean anyChars = gotChars;
      // Buffer length just after the last separating space, or -1 if none was written.
      int spaceEnd = -1;

        // p2..pn
        while ((p3 = root.getNextSiblingOfChild(p2)) != null) {
          // Shift the window one sibling to the right before writing the new p1.
          boolean pLeftNeighborIsText = originalIsText;
          originalIsText = pRightNeighborIsText;

          p1 = p2;
          p2 = p3;

          pRightNeighborIsText = p2.isTextNode ();
          if (originalIsText) {
            // A space goes before a text node only when its left neighbour is not text and added
            // something, so runs of adjacent text nodes stay joined.
            if (!pLeftNeighborIsText && gotChars)
                spaceEnd = strbuf.append (' ').length();
            gotChars = p1.appendTextAsData (strbuf, pLeftNeighborIsText, pRightNeighborIsText);
          } else if (!p1.isFalseNode()) {
            if (gotChars) {
                spaceEnd = strbuf.append (' ').length();
            }
            gotChars = appendTextAsData(strbuf, p1);
          } else {
              gotChars = false;
          }

          if (!anyChars && gotChars)
            anyChars = true;

        } // while

        // now the last sibling

        if (pRightNeighborIsText) {
          // The last sibling is written outside the loop because it has no right neighbour, so it
          // gets false for onBack.
          if (!originalIsText && gotChars)
          spaceEnd = strbuf.append (' ').length();
          gotChars = p2.appendTextAsData (strbuf, originalIsText, false);
        } else if (!p2.isFalseNode()) {
          if (gotChars) {
              spaceEnd = strbuf.append (' ').length();
          }
          gotChars = appendTextAsData(strbuf, p2);
        } else {
            gotChars = false;
        }

        if (!anyChars && gotChars)
        anyChars = true;
        if (anyChars) {
            // When nothing was added after the last separating space, the final character is cut
            // to drop the space written in front of a sibling that stayed empty.
            if (strbuf.length() == spaceEnd) { // came from some unqualified node
                strbuf.setLength (strbuf.length() - 1);
            }
        }

      return anyChars;
    }

    /** A helper function.
     * @param strbuf     a StringBuffer that will have the text appended to it
     * @param onFront    indicates if this node has text on its left
     * @param onBack     indicates if this node has text on its right
     * @return true      if text found and appended
     */
    boolean appendTextAsData (StringBuffer strbuf,
                boolean onFront,
                boolean onBack) {
      return false;
    }

    /**    
     *  Adds a new attribute.
     *
     *  @param nsdecl  the namespace (URI) of the attribute
     *  @param name    local name of the attribute, without a namespace prefix
     *  @param value   attribute value
     *  @exception com.wm.lang.xml.WMDocumentException if error occurs
     */
    public void assignAttribute (Name nsdecl, Name name, String value)
                                throws WMDocumentException {
      return;
    }

    /**
     *  Adds a new namespace declaration.
     *
     *  @param prefix    Name node for the prefix
     *  @param value     Name node for the URI
     */
    public void assignNamespaceDecl (Name prefix, Name value) { return; }

    /**
     *  Returns an IData holding a reference string for this node.
     */
    public IData getAsData() {
        // The same string is both the IData key and the prefix of the value, for example
        // "com.wm.lang.xml.Node:5:" followed by the hash code. getValue builds the same value.
        final String key = "com.wm.lang.xml.Node:";
        IData idt = IDataFactory.create();
        IDataCursor idc = idt.getCursor();
        idc.first ();

        StringBuffer buf = new StringBuffer(key);
        buf.append (getPosition());
        buf.append (':');
        buf.append (Integer.toString(hashCode()));
        idc.insertAfter (key, buf.toString());
        // The cursor is released once the single entry is in.
        idc.destroy ();

        return idt;
    }


    /** attribute()
     *  returns value of attribute
     *  @param namespaceUri namespace URI of attribute
     *  @param name local name of attribute
     *  @return value string of attribute
     */
    public String getAttributeValue (Name namespaceUri, Name name) {
      return null;
    }

    /**
     * Makes an exact copy of the node (or element) contents.  Only the node
     * itself is copied, and no parent or sibling references are copied.
     * Copies of children are also not included.
     *
     * @return  a copy of this node.
     */
    public abstract Node getClone ();

    public String getComment() { return null; }

    /** defines which document the node belongs to.
     * @return the document this node belongs to.
     */
    public final Document getDocument() {
      return document;
    }

    /**     
     *  Gets the encoding for an XML document.  If nothing can be found,
     *  returns null.
     *  @return  the encoding or null if none found
     *  @exception com.wm.lang.xml.WMDocumentException if error occurs
     */
    public String getDocumentEncoding () throws WMDocumentException {
      return null;
    }

     /** The end source index of the node in the source buffer.
     * @return the end position of the node in the source buffer,
     * or -1 if the node does not exist in the source buffer.     */
     int getEndSourceIndex() { return -1; }

    int getEndStartTagIndex() { return 0; }
      
    /** Gets the first attribute belonging to the node, if any.
     * @return the first attribute of the element
     */           
    public Attribute getFirstAttribute() {
      return null;
    }

    /** Returns the first child of this node.
     *  @return the first child node
     *  @exception com.wm.lang.xml.WMDocumentException if error occurs
     */
    public Node getFirstChild ()
                           throws WMDocumentException {
      return null;
    }

    public Node getFirstLoadedChild () {
      return null;
    }

    /** returns first namespace declaration */
    public NamespaceDecl getFirstNamespaceDecl () { return null; }

    /**
     *  Returns the data of the first PI, if any.
     *  @return the data of the PI, or null if it doesn't exist
     *  @exception com.wm.lang.xml.WMDocumentException if error occurs
     */
    public String getFirstPIData () throws WMDocumentException { return null; }


    /** returns the first "real" child of this element. Useful for document or element 
     * nodes.
     * @return the first child that is not a false node. Null is returned
     * if no such node exists.
     */
    public Node getFirstRealChild () throws WMDocumentException {
       // A first child that is a false node is skipped in favour of the next real sibling. The
       // result is null when every child is a false node.
       Node p = getFirstChild();
       if (p == null || !p.isFalseNode())
         return p;
       else
         return getNextRealSiblingOfChild(p);
    }  

    /**
      * This is only valid on HTML elements, it tells some of the style
      * characteristics about this element.
      */
    public HtmlType getHtmlType() { return null; }

    /** Returns the last child (in document order) of this node.
     *  @return the last child node or null if none available
     *  @exception com.wm.lang.xml.WMDocumentException if error occurs
     */
    public Node getLastChild ()
                          throws WMDocumentException {
      return null;
    }

    public Node getLastLoadedChild () {
      return null;
    }

    /** returns the last "real" child of this element. Useful for document or element 
     * nodes.
     * @return the last child that is not a false node. Null is returned
     * if no such node exists.
     */
    public Node getLastRealChild () throws WMDocumentException {
       Node p = getLastChild();
       if (p == null || !p.isFalseNode())
         return p;
       else
         return getPreviousRealSiblingOfChild(p);
    }  
      
    /** local name of an element OR attribute without a namespace prefix.
     */
    public Name getLocalName () {
      return null;
    }

    /**
     *  Gets the namespace prefix of an element or attribute
     *  @return  the namespace prefix
     */
    public Name getNamespacePrefix () {
      return null;
    } 

   /** namespace of an element/attribute
     * @return the namespace of the element/attribute
     */
    public Name getNamespaceUri () {
      return null;
    }

    /** Gets the loaded child following the given one. */
    public Node getNextLoadedChild (Node from) {
      return null;
    }

    /** gets the next namespace in scope. */
    public NamespaceDecl getNextNamespaceDecl (NamespaceDecl decl) { return null; }

    /**
     * Gets the next real sibling (ie not a false or annotation) to <code>child</code>
     * of this node, or null if 
     * <code>child</code> is the last "real" sibling of this element.
     * @param child whose next sibling is to be found
     * @return the next real sibling, or null if child is last
     * @exception com.wm.lang.xml.WMDocumentException if error occurs
     */
    public Node getNextRealSiblingOfChild (Node child) throws WMDocumentException {
		
	// Each step may process tokens through getNextSiblingOfChild.
	Node p = getNextSiblingOfChild (child);
	while ((p != null) && p.isFalseNode()) {
	    p = getNextSiblingOfChild(p);
	} 
		
	return p;
    }

   /** Gets the next sibling of this node, processing further tokens
     * until it is known.
     * @return the next sibling of this node, or null if none.
     * @exception com.wm.lang.xml.WMDocumentException if error occurs
     */
    public final Node getNextSibling ()
                               throws WMDocumentException {

      // Siblings are built on demand. Tokens are processed until the next sibling exists, this
      // node is flagged as the last sibling, or the tree builder reports no further token. If
      // FLAG_IS_LAST_SIBLING is not set, asking the last child for its sibling reads the rest of
      // the input.
      while (!isLastSibling() && (next == null))
         if (!document.getTreeBuilder().processNextToken ())
            break;

      return next;
    }
     
    /**
     * Gets the sibling immediately after <code>child</code> of this node, or null if 
     * <code>child</code> is the last sibling of this node.
     * @param child whose next sibling is to be found
     * @return the next sibling, or null if child is last
     * @exception com.wm.lang.xml.WMDocumentException if error occurs
     */
    public Node getNextSiblingOfChild (Node child) 
                                throws WMDocumentException {
      return null;
    } 

    /**
     * Finds the node at the given position below this node.  If a list is
     * given, the nodes on the path from this node down to the found node's
     * parent are added to it.
     */
    public Node getNodePath (int atPosition, List vec) throws WMDocumentException {

      // A node asked for its own position is returned without adding anything to vec.
      if (atPosition == getPosition())
        return this;

      if (vec == null) {
        Node ret = quickGetNodePath (atPosition, null);
        // Position order is relied on only for XML. For HTML, a failed quick search falls back to
        // a full depth-first search.
        if (ret == null && !isXML())
          ret = slowGetNodePath (atPosition, null);
        return ret;
      } else {
        int size = vec.size();
        Node ret = quickGetNodePath (atPosition, vec);
        if (ret == null && !isXML()) {
          // The failed quick search may have added path entries. They are cut back so the slow
          // search starts from the caller's original list.
          vec.truncate(size);
          ret = slowGetNodePath (atPosition, vec);
        }
        return ret;
      }
    }

    /** This should return the node type of this object. Type can be 
     * one of the static integer values such as Node.DOCUMENT_NODE.
     * It's a bit faster than inst of checks.
     * @return the node type
     */
    public abstract int getNodeType ();

    public String getNodeTypeString () {
      // Node types index typeString directly, so its entries must stay in the order of the type
      // constants. A type outside the array's range throws ArrayIndexOutOfBoundsException.
      return typeString[getNodeType()];
    }

    public String getPIData() { return null; }

    public Name getPITarget() { return null; }

    /** parent of the node */                                    
    public Node getParent() {
       return parent;
    }

    /**
     * @return the position of this node in the document.
     */
    public int getPosition() {
      return position;
    }

    /**
     * Returns the previous real sibling of <code>child</code> of this node, 
     * or null if <code>child</code> is the first real sibling (not a false node).
     * @param child whose previous sibling is to be found
     * @return the previous sibling, or null if child is first
     */
    public Node getPreviousRealSiblingOfChild (Node child) {

	Node p = getPreviousSiblingOfChild(child);
	while ((p != null) && p.isFalseNode()) {
	    p = getPreviousSiblingOfChild(p);
	} 
	
	return p;
    }

    /**
     * Gets the sibling immediately before <code>child</code> of this node, or null if 
     * <code>child</code> is the first sibling of this node.
     * @param child whose previous sibling is to be found
     * @return the previous sibling, or null if child is first
     */
    public Node getPreviousSiblingOfChild (Node child) {
      return null;
    }

    /** gets the node to use for live doc adds of this node.
     * @return the node used to add this node to the document
     * @see Document
     */
    public Node getReferenceNode () {
      return this;
    }

   /** Start source index of the node in the source buffer
     * @return the start position of the node in the source buffer,
     * or -1 if the node does not exist in the source buffer.
     */
    int getStartSourceIndex() { return -1; }      

    public String getText () throws WMDocumentException { return ""; }

    public String getTextAsData () throws WMDocumentException { return ""; }

    /** text of children, uniformly of any node type
     * but does not descend past multiple levels 
     * in other words, it is one level deep
     * @exception com.wm.lang.xml.WMDocumentException if error occurs
     */
    public String getTextOfChildren()
                                  throws WMDocumentException {
      return "";
    }

    /** Returns a reference string for this node. */
    public String getValue() {
        StringBuffer buf = new StringBuffer("com.wm.lang.xml.Node:");
        buf.append(getPosition());
        buf.append(":").append(Integer.toString(hashCode()));
        return buf.toString();
    }

    /** 
     * Inserts the node <code>toInsert</code> immediately before <code>ref</code>
     * If this is not a container Node type, nothing is inserted.
     * @param ref existing child to be inserted before
     * @param toInsert node to insert
     */
    public void insertChildNode (Node ref, Node toInsert)
                               throws WMDocumentException {
      return;
    }

    /** whether all children are fully created and the attributes
     * fully filled in.
     * @return true if all children under node are fully created, false
     * otherwise.
     */
    public boolean isComplete () { return (multiflags & FLAG_IS_COMPLETE) > 0; }

    public void isComplete (boolean trueOrFalse) {
      if (trueOrFalse)
        multiflags |= FLAG_IS_COMPLETE;
      else {
        multiflags &= ~FLAG_IS_COMPLETE;
      }
    }

    /** Whether this node is a false node.
     * @return true if this node is a false node
     */
    public boolean isFalseNode () { return false; }

   /** Gets whether this node is the last of the list of its sibling.
     * @return true or false
     * @see #isLastSibling
     */
    final boolean isLastSibling() {
      return (multiflags & FLAG_IS_LAST_SIBLING) > 0;
    }

    /**
     * Assigns whether the node is the last sibling.
     * @param val true if it is the last sibling, false otherwise.
     * @see #isLastSibling
     */
    final void isLastSibling (boolean val) {
    
      if (val)
        multiflags |= FLAG_IS_LAST_SIBLING;
      else
        multiflags &= ~FLAG_IS_LAST_SIBLING;
    }

    /** Whether the URL of this node was qualified when loaded.
     * @return true if the URL was qualified.
     */
    public boolean isQualified () { if ((multiflags & FLAG_URL_WAS_QUALIFIED) != 0) return true; else return false; }

    /** Check to see if a node can be returned in a query such as 
     *  getAttrValue, getAttributeValue, getElementValue, getElement.
     * @return false if the node is a false node, true otherwise.
     */
    public boolean isQueryReturnable() { return (!isFalseNode()); }

    /** Returns true if this Element is meant to be shown as an empty
     * Element.
     * @return true if this Element is always shown as an empty Element
     */
     public boolean isShownAsEmpty() { return (multiflags & FLAG_IS_EMPTY_ELEMENT) > 0; }

    /** Sets whether this Element is always shown as an empty Element.
     * @param isEmpty true if this Element is always shown as an empty Element
     */
    public void isShownAsEmpty(boolean isEmpty) {
        if (isEmpty) this.multiflags |= FLAG_IS_EMPTY_ELEMENT;
        else this.multiflags &= ~FLAG_IS_EMPTY_ELEMENT;
    }

    /** Identifies whether the node is a text node.
     *  @return true if a text node
     */
    public boolean isTextNode() {
      return false;
    }

    /**
     * Identifies whether the node is an XML document or not.
     * @return true if an XML document, false otherwise
     */
    public boolean isXML () throws WMDocumentException {
      // This reads the document's setting, not this node's FLAG_IS_HTML.
      return document.isXML();
    }

    /**
     * Sets whether a node is XML or not.
     * @param incomingIsXmlFlag if true, the node is flagged as the portion of
     * 			an XML document.
     */
    public void isXML (boolean incomingIsXmlFlag) {
	// The flag is stored inverted: true clears FLAG_IS_HTML and false sets it.
	if (incomingIsXmlFlag) {
	    multiflags &= (~FLAG_IS_HTML);
	} else {
	    multiflags |= (FLAG_IS_HTML);
	}
    }       
      
    /** gets the namespace via prefix. */
    public NamespaceDecl lookUpInScopeNSDeclByPrefix (Name prefix) { return null; }

    /** Gets the namespace URI reference. */
    public NamespaceDecl lookUpInScopeNSDeclByURI (Name uri) { return null; }

    /**
     * Qualify any desired urls with the parent documents base URL.
     */
    public static String qualifyUrl( String base, String relative )
    {
      // A null base, a null relative or an empty relative is returned unchanged, without trimming.
      if( base == null || relative == null || relative.length() == 0 )
          return relative;

      relative = relative.trim();
      String ans = relative;

      String test = relative.toLowerCase();
      if( test.startsWith("#")               ||
          test.startsWith("http://")         || 
          test.startsWith("https://")        ||
          test.startsWith("mailto:")         ||
          test.startsWith("javascript:")     ||
          test.startsWith("telnet:")         ||
          test.startsWith("nntp:")           ||
          test.startsWith("news:")           ||
          test.startsWith("file:")           ||
          test.startsWith("gopher:")         ||
          test.startsWith("ftp:") )
            return ans;
                           
      // lets make the best of a bad situation..
      String 	host, port = "", proto, file;    
      // If the base cannot be parsed as a URL, the trimmed relative string is returned.
      try {
          URL u = new URL(base);
          host = u.getHost();
          // getPort is -1 when the base names no port, so port stays "" in that case.
          int p = u.getPort();
          if (p>=0) port = new StringBuffer(":").append(p).toString() ;
          proto = u.getProtocol();
          file = u.getFile();  // dir and maybe filename
          // Keep only the directory of the base path. "/dir/page.html" becomes "/dir";
          // "/page.html" (slash at index 0) or a path with no slash becomes "".
          int pos = file.lastIndexOf("/");
          if (pos > 0) file = file.substring(0,pos);  
          else file = "";
      } catch (Exception e) {
          // well, couldn't really parse base url, so return the 
          // best we can
          return ans;
      }

      // now to figure existing relative, which is
      // just appended to the end of the base url
      String optFile;
      try { 
          // A relative string that parses as a URL replaces proto with its own protocol. One that
          // does not parse, such as "img/a.gif", is used whole as the path.
          URL u = new URL(relative);
          proto = u.getProtocol();
          int protPos = relative.indexOf(":");
          
          // A string like "http:page.html" names a protocol but no "//" part, so only the text
          // after the colon is kept as the path.
          if (relative.length() > protPos
                  && relative.substring(0,protPos).equals(proto)
                  && relative.charAt(protPos+1) != '/') {
              // that's not really a protocol
              optFile = relative.substring(protPos+1);
          } else {
              optFile = u.getFile();
          }
      } catch (Exception e1) {
          // well, couldn't really parse relative url, so return the 
          // best we can
          optFile = relative;
      }
    
      StringBuffer sbuf = new StringBuffer();
      sbuf.append(proto);
      sbuf.append("://");
      sbuf.append(host);
      sbuf.append(port);
                
      // A path not starting with '/' is placed under the base directory. An empty path adds
      // nothing after the port.
      if ((optFile.length()!=0) && (optFile.charAt(0)!='/')) {
          sbuf.append(file);  // add dir
          sbuf.append('/');
      }
      sbuf.append(optFile);  // add the file.        		                  
      return sbuf.toString();      
    }
    
    /**
      * Qualify all remote URLs on links and elements in descendents.
      * Nothing to do for a base node.
      */
    public void qualifyUrls () {}

    /** Just a quick shot at getting path.
     * @param atPosition the node position
     * @param vec the list collecting the path
     * @return node found, or null if slow method must be called.
     */
     Node quickGetNodePath (int atPosition, List vec)
                            throws WMDocumentException {

      Node child = getFirstChild();

      while (child != null) {
        // Children are taken to be in increasing position order. The loop moves to the last child
        // whose position does not exceed atPosition and stops there. For children at 3, 7 and 12
        // and atPosition 9, the child at 7 is returned or searched.
        Node next = getNextSiblingOfChild(child);
        if ((next != null) && (atPosition >= next.getPosition()))
          child = next;
        else {
          // This node is recorded before descending, so vec lists the nodes from the start node
          // down to the found node's parent.
          if (vec != null) vec.addElement(this);
          if (child.getPosition() == atPosition)
            return child;
          else
            return child.quickGetNodePath(atPosition, vec);
        }
      }
      // Null means there was no child to descend into. getNodePath then tries the full search for
      // non-XML documents.
      return null;  // failed
    }

    /**
     *  Removes an attribute from the element.
     *
     *  @param namespaceUri Namespace of the attribute
     *  @param name    local name of the attribute, without prefix
     */
     public void removeAttribute (Name namespaceUri, Name name) { return; }

    /** 
     * Remove the child node from the tree. 
     * @param target the target node to remove
     */
    public void removeChild (Node target) {
      return;
    }

   /**
     *  Removes an existing namespace declaration.
     *
     *  @param prefix    prefix to remove
     */
    public void removeNamespaceDecl (Name prefix) { return; }

    /** Renews the pointers to the document for this node, its following
     * siblings and all their descendants.
     */
    public void resetDocumentPointers (Document doc)
                             throws WMDocumentException {
      Node p = this;

      while (p != null) {
        p.document = doc;

        // One call on the first child covers all children, because that call walks the child's own
        // siblings. Stack depth grows with tree depth.
        Node child = p.getFirstChild();
        if (child != null)
          child.resetDocumentPointers(doc);

        // Following siblings are reached through the next field directly, so only siblings already
        // built are updated and no tokens are processed for them.
        p = p.next;
      }
    }

    void setFirstChild (Node n) { return; }

    public void setFromData (IData data) {}

    /**
     * Sets the position of this node in the document.
     */
    final void setPosition (int val) {
      position = val;
    }

    public void setValue (String data) { return; }

    /* -- (direct) helper methods --*/
    Node slowGetNodePath (int atPosition, List vector)
                          throws WMDocumentException {

      Node p = getFirstChild();

      if (vector == null) {
        // This is depth-first: each child's subtree is searched before that child's next sibling.
        // The loop also stops on a direct child at atPosition.
        while (p != null && atPosition != p.getPosition()) {

          Node node = p.slowGetNodePath (atPosition, null);
          if (node != null)
            return node;

          p = getNextSiblingOfChild(p);
        }
      } else {
        // This node is added before its children are searched and removed again if none of them
        // holds the position, so only ancestors of the match remain.
        vector.addElement (this);
        while (p != null && atPosition != p.getPosition()) {

          Node node = p.slowGetNodePath (atPosition, vector);
          if (node != null)
            return node;

          p = getNextSiblingOfChild(p);
        }
        if (p == null)
          vector.removeLastElement();
      }
      // p is either the child at atPosition, or null when nothing below this node matches.
      return p;
    }

    final String toFormatedString (int formatFlag) throws WMDocumentException {
      StringBuffer buf = new StringBuffer(1024);
      // formatFlag is used as the starting indentation level.
      appendFormatedMarkup (buf, formatFlag);
      return buf.toString();
    }

}
