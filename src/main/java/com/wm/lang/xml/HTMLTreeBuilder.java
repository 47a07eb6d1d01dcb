/*
 * Builds an HTML document tree one token at a time, keeping openAtoms as a stack of open nodes
 * with the root at the bottom; parent and current point at the innermost one. processNextToken
 * appends text and elements to current and closes nodes implied by each tag's HtmlType rules. It
 * also wraps runs of children into synthetic LINE and P region nodes through processBreak and
 * processParagraph. closeParent removes one stack entry, records its source end and may split its
 * text into LINE children. completeDocumentTree is called after the last token: it adds LINK
 * proxies, closes every open node and sets the root's source extent.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.HtmlType;
import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;
import com.wm.util.BooleanList;
import com.wm.util.List;
import com.wm.util.Name;

import java.io.IOException;

class HTMLTreeBuilder extends DocumentTreeBuilder {
  
  static final int POSITION_DELTA = 256;

  Node parent;  
  Token next;
  HtmlType nextHtmlType;
  int lastEndSourceIndex;
  Node current;
  List openAtoms;
  int depth;
  BooleanList lastSiblingStack = new BooleanList();

  static HtmlType pID;
  static HtmlType bID;
  static HtmlType dID;
  static HtmlType bsID;
  static HtmlType lineID;

  static Name pName = Name.create("P");
  static Name aName = Name.create("A");
  static Name brName = Name.create("BR");
  static Name linkName = Name.create("LINK");
  static Name lineName = Name.create("LINE");
  static Name hrefName = Name.create("HREF");
  


  HTMLTreeBuilder( Document doc ) {
    super(doc);
    init();
  }


  HTMLTreeBuilder( DocumentTreeBuilder treeBuilder ) {
    super(treeBuilder);
    init();
  }


  /**
   * Closes the node held in parent and removes entry number from openAtoms. Callers either pass
   * the top index or, as closeSpecific does, first set parent to the node at that index.
   */
  void closeParent( int number ) throws TokenException {
    // token type 4 is an end tag
    if( next == null || parent.getLocalName() != next.localName || next.type != 4 ) {
      ((ElementNode) parent).endSourceIndex = lastEndSourceIndex;
    }
    else {
      ((ElementNode) parent).endSourceIndex = next.endSourceOffset;
    }

    openAtoms.removeElementAt( number );
    
    // Line splitting runs only while a start or end tag is being handled and its type does not
    // squeeze. completeDocumentTree clears next, so closes at end of input skip it.
    if( next != null && (next.type == 0 ||
			 next.type == 4) &&
	!nextHtmlType.squeeze)
      {
      
      Node lastChild = parent.getLastLoadedChild();
      String text = "";
      if( lastChild != null ) {
	// Each node on the last-child chain is forced to report as last sibling while the text is
	// read. The saved flags are restored below in the same top-down order.
	lastSiblingStack.reset();
	for( Node kid = lastChild;kid != null; kid = kid.getLastLoadedChild() ) {
	  lastSiblingStack.addBoolean( kid.isLastSibling() );
	  kid.isLastSibling(true);
	}

	try {
	  text = parent.getText().replace( '\r', '\n' );
	}
	catch( WMDocumentException x ) {
	  throw new TokenException( x.getMessage() );
	}
      }
      
      if( lastChild != null ) {
	Node kid = lastChild;
	for( int idx=0; idx < lastSiblingStack.size(); idx++ ) {
	  kid.isLastSibling( lastSiblingStack.booleanAt(idx) );
	  kid = kid.getLastLoadedChild();
	}  
      }
      
      String token = null;
      int start = 0,
	term;
      Node child;
      
      boolean done = false;
      // Splits at newlines, counting a double newline as one break. For "a\nb\n\nc", the pieces
      // are "a" and "b", the term+1 check then skips the second newline, and the last piece is
      // "c". Three newlines in a row still yield one empty piece.
      while( !done && start < text.length() ) {
	term = text.indexOf( '\n', start );
	if( term < 0 ) {
	  if( start < text.length() ) {
	    token = text.substring( start );
	    done = true;
	    start = term+1;
	  }
	}
	else {
	  token = text.substring( start, term );
	  
	  start = term+1;
	  if( term+1 < text.length() && text.charAt( term+1 ) == '\n' ) {
	    start++;
	  }
	}

	if( token != null ) {
	  child = new FalseTextElementNode( this.root, token, HTMLTreeBuilder.lineName, HTMLTreeBuilder.lineID );
	  child.position = getNextPosition();
	  parent.addChild( child );
	}
      }
    }

    // Wraps the content after the last real BR, if any, into a LINE region before the node is
    // marked complete.
    processBreak( parent, true );
    parent.isComplete(true);
    if( openAtoms.size() > 0 ) {
      this.setParent( (Node) openAtoms.lastElement() );
    }
    else {
      this.setParent( null );
    }

    depth--;
  }
  

  /**
   * Closes object even when it is not on top. Every open node above it is marked complete, object
   * becomes parent so closeParent reads its name and children, and only its own stack entry is
   * removed. Does nothing if object is not open.
   */
  void closeSpecific( Node object ) throws TokenException {
    int pos = openAtoms.indexOf( object );
    if( pos < 0 ) return;

    int cnt = openAtoms.size(), idx = cnt;
    while( --idx > pos ) {
      ((Node) openAtoms.elementAt(idx)).isComplete(true);
    }

    setParent( object );
    closeParent( pos );
  }


  void completeDocumentTree() throws TokenException {
    next = null;
    tokenSource.close();

    root.isComplete(true);

    // Runs on the innermost open node before the loop closes everything down to the root at index
    // 0.
    processLinks();

    for( int pos = openAtoms.size()-1; pos >= 0; pos-- ) {
      closeParent( pos );
    }
    
    // Skips trailing false children so the root's end comes from its last real child. The extents
    // stay as they are if that child has no end index.
    Node child = root.getLastLoadedChild();
    while( child != null ) {
      if( !child.isFalseNode() )
        break;

      child = root.getPreviousSiblingOfChild( child );
    }

    if( child != null && child.getEndSourceIndex() >= 0 ) {
      // repair source extents
      root.startSourceIndex = 0;
      root.endSourceIndex = child.getEndSourceIndex();
    }

    return;
  }
  
  
  /**
   * Searches from the innermost open node outward, comparing names by reference.
   */
  Node findOpenTag( Name type ) {
    Node kid;
    
    int idx = openAtoms.size();

    while( idx > 0 ) {
      kid = (Node) openAtoms.elementAt(idx-1);
      if( type == kid.getLocalName() ) return kid;
	
      idx--;
    }
    return null;
  }
  

  /**
   * Raises the counter on root by 256 and returns the new value, so positions grow 256 apart in
   * creation order.
   */
  int getNextPosition() {
    return this.root.lastPosition += POSITION_DELTA ;
  } 
  
  
  void init() {
    this.root.isXML(false);
    this.root.position = this.getNextPosition();
      
    openAtoms = new List();
    openAtoms.addElement( this.root );
    setParent(this.root);
    depth = 1;

    if( pID == null ) {
      pID = HtmlType.getType("P");
      bID = HtmlType.getType("BR");
      dID = HtmlType.getType("_DOCUMENT_");
      bsID = HtmlType.getType("BASE");
      lineID = HtmlType.getType("LINE");
    }
  }
  

  String listOpen() {
    StringBuffer buf = new StringBuffer();
    for( int i=0; i < openAtoms.size(); i++ ) {
      buf.append( "<" + ((Node) openAtoms.elementAt(i)).getLocalName() + "> " );
    }
    buf.append( " -- <" + next.localName + ">" );

    return buf.toString();
  }


  /**
   * Wraps the trailing children after parent's last real BR into a LINE node attached by
   * addFosterChild. When closing, nothing is added unless some real child is named BR and the last
   * BR is not the last child. When not closing, the run after the previous BR, or from the first
   * child, is wrapped; an empty run adds an empty, completed false LINE node.
   */
  void processBreak( Node parent, boolean closing ) throws TokenException {
    
    Node realNode = parent.getFirstLoadedChild();
    while( realNode != null && realNode.isFalseNode() )
      realNode = realNode.next;
    
    if( realNode == null ) return;

    Node lastChild = parent.getLastLoadedChild();
    if( closing ) {
      try {
        while( realNode.getLocalName() != HTMLTreeBuilder.brName ) {
          if( realNode == lastChild ) return;

          realNode = parent.getNextSiblingOfChild( realNode );
        }  
      }
      catch( WMDocumentException x ) {
        throw new TokenException( x.getMessage() );
      }
    }

    realNode = lastChild;
    while( realNode != null && 
           (realNode.isFalseNode() ||
            realNode.getHtmlType() != bID) )
    {
      realNode = parent.getPreviousSiblingOfChild( realNode );
    }
    
    if( closing && realNode == lastChild ) return;

    if( realNode == null ) {
      realNode = parent.getFirstLoadedChild();
    }
    else {
      realNode = parent.getNextLoadedChild( realNode );
    }
    
    if( realNode == null ) {
      realNode = new FalseElementNode( this.root, HTMLTreeBuilder.lineName, HTMLTreeBuilder.lineID );
      realNode.isComplete(true);
    }
    else {
      realNode = new SiblingRegionNode( this.root, realNode, lastChild, HTMLTreeBuilder.lineName, HTMLTreeBuilder.lineID );
    }
    
    realNode.position = this.getNextPosition();

    parent.addFosterChild(realNode);
    return;
  }


  /**
   * Adds a LINK proxy for each A child of current whose HREF contains '#'. stop is read first, so
   * proxies appended during the walk are not visited.
   */
  private void processLinks() throws TokenException {
    Node child = this.current.getFirstLoadedChild();
    if( child != null ) {
      try {
        Node stop = this.current.getLastLoadedChild();

        while( child != null ) {
          if( child.getLocalName() == HTMLTreeBuilder.aName ) {
          String href = child.getAttributeValue( null, HTMLTreeBuilder.hrefName );
            if( href != null && href.indexOf('#') >= 0 ) {
              this.current.addChild( new NamedProxyNode( HTMLTreeBuilder.linkName, child ) );
            }
          }

          if( child == stop ) child = null;
          else child = this.current.getNextSiblingOfChild(child);
        }
      }
      catch( WMDocumentException x ) {
        throw new TokenException( x.getMessage() );
      }
    }

    return;
  }
      


  public void processNextToken(Token next) throws IOException, TokenException {
    this.next = next;
    int tokenType = next.type;
    
    // token types: 0 start tag, 1 text, 4 end tag, 5 empty tag
    if( tokenType == 1 ) {
      Node text = new TextNode( this.root, next );
      text.position = this.getNextPosition();
      text.isComplete(true);

      this.current.addChild( text );
    }
    else if( tokenType == 0 ||
	     tokenType == 4 ||
	     tokenType == 5 )
    {
      this.nextHtmlType = HtmlType.getType( next.localName );
      boolean closing = tokenType == 4;

      boolean willEnd = false, matches = false;
      if( this.parent != null ) {
	matches = this.parent.getLocalName() == next.localName;
	willEnd = this.parent.getHtmlType().willEndTag( next, this.nextHtmlType );
      }
      
      // A matching end tag, or a matching start tag that the parent's type says ends it, closes
      // just the top node.
      if( closing && matches ||
          !closing && willEnd && matches ) 
      {
        closeParent( this.openAtoms.size()-1 );
      }
      else if( willEnd ) {
        // close any open spans
        int idx = this.openAtoms.size();

	// matches is read before each close, so the loop stops right after closing the node named like
	// the token. Otherwise it keeps closing while each new parent's type says the tag ends it.
	while( willEnd && idx > 0 && !matches ) {
	  matches = this.parent.getLocalName() == next.localName;
	  closeParent( idx-1 );
	  idx--;
	  
	  if( this.parent != null ) {
	    willEnd = this.parent.getHtmlType().willEndTag( next, this.nextHtmlType );
          }
        }
      }
      else if( closing ) {
        // An end tag naming a deeper open node closes it through closeSpecific. An end tag naming
        // no open node is dropped.
        Node match = this.findOpenTag( next.localName );

        if( match != null )
          closeSpecific( match );
      }


      
      if( !closing ) {
	// create and save it
	Node child = new HtmlElementNode( this.root, next, this.nextHtmlType );
        
	// When the type requires a different parent, a ProxyNode goes to the nearest open node with
	// that name, while the element itself still goes to current.
	if( this.nextHtmlType.wantsParent != null && 
	    this.nextHtmlType.wantsParent != this.parent.getLocalName() ) 
	{
	  Node anchor = this.findOpenTag( this.nextHtmlType.wantsParent );
	  if( anchor != null ) {
	    ProxyNode proxy = new ProxyNode( child );
	    anchor.addChild( proxy );
	  }
	}
	
	if( this.parent != null ) {
	  // P and BR restructure the parent's existing children before the new element is appended.
	  if( this.nextHtmlType == HTMLTreeBuilder.pID ) {
	    this.processParagraph(this.parent);
          }
	  
	  if( this.nextHtmlType == HTMLTreeBuilder.bID ) {
	    this.processBreak( this.parent, false );
          }
          
	  child.position = this.getNextPosition();

	  this.current.addChild( child );
                  
          // handle "synonym"
          Name localName = HtmlType.getAlsoAddAs( next.localName );
          if( localName != null ) {
            this.current.addChild( new NamedProxyNode( localName, child ) );

            // hack: also add low level nodes to doc
            if( this.current != this.root ) 
              this.root.addChild( new NamedProxyNode( localName, child ) );
          }
        }

	// open it unless it is empty
        if( this.nextHtmlType == null || this.nextHtmlType.isEmpty ) {
	  child.isComplete(true);
        }
	else if( this.nextHtmlType != HTMLTreeBuilder.pID ||
                 this.parent.getHtmlType().allowPara ) 
	{
	  this.depth++;
	  this.setParent( child );
          
	  this.openAtoms.addElement( child );
	}
        else {
          child.isComplete(true);
        }

      }
    }

    // Set last, so closes made for this token still see the previous token's end.
    this.lastEndSourceIndex = next.endSourceOffset;
  }
  


  /**
   * Moves parent's real children into a new P region when the parent allows paragraphs and has no
   * P from its first real child on. False children stay where they are. Each BR is preceded by a
   * processBreak on the region, and a closing processBreak runs before the region is added.
   */
  void processParagraph( Node parent ) throws TokenException {
    // only call if this IS a new parsed paragraph
    if( !parent.getHtmlType().allowPara ) return;
    
    Node target,
      kid = parent.getFirstLoadedChild();

    // allow to be Falsified (and not emit)
    while( kid != null && kid.isFalseNode() )
      kid = kid.next;

    if( kid == null ) return;

    // if it already has a paragraph child, they are set
    target = kid;
    while( target != null ) {
      if( target.getLocalName() == HTMLTreeBuilder.pName ) return;
      target = target.next;
    }
    
    Node kid2;

    target = new CustomRegionNode( this.root, HTMLTreeBuilder.pName, pID );
    target.position = this.getNextPosition();
    
    kid = parent.getFirstLoadedChild();
    while( kid != null ) {
      // Saved before the move so the walk follows the original sibling order.
      kid2 = kid.next; 
      
      // move real children into the paragraph
      if( kid.isFalseNode() ) {
        // do nothing;
      }
      else if( kid.getHtmlType() == HTMLTreeBuilder.bID ) {
        processBreak( target, false );
        target.addChild( kid );
      }
      else {
        target.addChild( kid );
      }
      
      kid = kid2;
    }

    processBreak( target, true );
    parent.addChild( target );
    
  }
  
  
  
  void setParent( Node node ) {
    
    // Only current falls back to root; parent keeps its previous node.
    if( node == null ) {
      node = null;
      this.current = this.root;
    }
    else {
      this.parent = node;
      this.current = node;
    }
    return;
  }

}
