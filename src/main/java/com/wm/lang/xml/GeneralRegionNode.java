/*
 * Holds an element-like node's children in an ordered list and provides child navigation, text
 * extraction and markup output over that list. Children that report isFalseNode stay in the list.
 * The Real navigators and the markup and text appenders skip them, while the Loaded accessors
 * return entries as stored. The copy constructor assigns the same List reference, so both nodes
 * share one set of children.
 */
package com.wm.lang.xml;

import com.wm.util.List;

abstract class GeneralRegionNode extends SourceNode {
  List children = new List(4);

  GeneralRegionNode (Document doc) {
    super(doc);
  }

  GeneralRegionNode (GeneralRegionNode that) {
    super(that);
    this.children = that.children;
  }

  public void appendGeneratedMarkup( StringBuffer output )
    throws WMDocumentException
  {
    // The start tag's result decides the end tag: when it returns true, no end tag is written
    // after the children.
    boolean content = appendGeneratedStartTag( output );

    int cnt = children.size();
    for( int idx = 0; idx < cnt; idx++ ) {
      Node kid = (Node) children.elementAt(idx);
      if( kid.isFalseNode() ) 
        continue;

      kid.appendGeneratedMarkup( output );
    }

    if( !content ) {
      appendGeneratedEndTag( output );
    }
  }
  
  
  /**
   * Passes the inSpaces flag through each child in turn, so whitespace squeezing carries across
   * child boundaries. With recursive false, only text children contribute. An empty list returns
   * the incoming flag unchanged.
   */
  boolean appendSqueezedText( StringBuffer buffer, boolean recursive, boolean inSpaces )
    throws WMDocumentException
  {
    int cnt = this.children.size();
    if( cnt == 0 )
      return inSpaces;

    for( int idx = 0; idx < cnt; idx++) {
      Node child = (Node) this.children.elementAt(idx);

      if( child.isFalseNode() ) 
        continue;

      if( recursive || child.isTextNode() ) {
        inSpaces = child.appendSqueezedText( buffer, recursive, inSpaces );
      }
    }

    return inSpaces;
  }


  void appendText( StringBuffer buffer, boolean recursive )
    throws WMDocumentException
  {
    int cnt = this.children.size();
    if( cnt == 0 )
      return;
      
    // allow to be Falsified
    for( int idx = 0; idx < cnt; idx++) {
      Node child = (Node) this.children.elementAt(idx);

      if( child.isFalseNode() ) 
        continue;

      if( recursive || child.isTextNode() ) {
        child.appendText( buffer, recursive );
      }
    }

  }


  public Node getFirstLoadedChild() {
    if( children.size() == 0 )
      return null;
  
    return (Node) children.elementAt(0);
  }

  /**
   * Walks forward past false children and returns null when the list is empty or holds only false
   * nodes.
   */
  public Node getFirstRealChild() throws WMDocumentException {
    if( children.size() == 0 )
      return null;

    Node child;
    int cnt = children.size(), idx = 0;
    do {
      if( idx >= cnt ) return null;
      child = (Node) children.elementAt(idx++);
    }
    while( child.isFalseNode() );


    return child;
  }

  public Node getLastLoadedChild() {
    if( children.size() == 0 )
      return null;
  
    return (Node) children.elementAt(children.size() - 1);
  }

  public Node getLastRealChild() throws WMDocumentException {
    if( children.size() == 0 )
      return null;

    Node child;
    int idx = children.size();
    do {
      idx--;
      if( idx < 0 ) return null;
      child = (Node) children.elementAt(idx);
    }
    while( child.isFalseNode() );

    return child;
  }

  /**
   * Matches by identity. If child is absent, the loop leaves idx at size and the increment pushes
   * it past the end, so null is returned. The next entry is returned whether or not it is false.
   */
  public Node getNextLoadedChild( Node child ) {
    int idx=0;
    for(  ; idx < children.size(); idx++ ) {
      if( children.elementAt(idx) == child ) 
        break;
    }

    idx++;
    if( idx < children.size() ) return (Node) children.elementAt(idx);

    return null;
  }

  /**
   * Returns null when child is absent, is the last entry, or is followed only by false nodes.
   */
  public Node getNextRealSiblingOfChild( Node child ) {
    int cnt = children.size();
    for( int idx=0; idx < cnt; idx++ ) {
      Node kid = (Node) children.elementAt(idx);

      if( kid == child ) {
	// scan for next real kid
	idx++;
	if( idx == cnt ) return null;

	kid = (Node) children.elementAt(idx);
	while( kid.isFalseNode() ) {
	  idx++;

	  if( idx == cnt ) return null;
	  kid = (Node) children.elementAt(idx);
	}

	if( idx == cnt ) return null;

	return kid;
      }
    }
    return null;
  }

  public int getNodeType() {
    return 2;
  }

  /**
   * prev tracks the latest non-false node seen before child, so false nodes right before it are
   * skipped. The result is also null when child is not in the list.
   */
  public Node getPreviousRealSiblingOfChild( Node child ) {
    int cnt = children.size();
    Node prev = null;

    for( int idx=0; idx < cnt; idx++ ) {
      Node kid = (Node) children.elementAt(idx);

      if( kid == child ) {
	return prev;
      }

      if( !kid.isFalseNode() ) 
        prev = kid;
    }

    return null;
  }


  public String getTextAsData() throws WMDocumentException {
    StringBuffer buf = new StringBuffer();
    Node.appendTextAsData( buf, this );

    return buf.toString();
  }

  public String getTextOfChildren()
    throws WMDocumentException
  {
    StringBuffer buf = new StringBuffer();
    boolean recursive = false;
    // The false value also serves as the initial inSpaces flag, so only direct text children are
    // read and squeezing starts outside a whitespace run.
    appendSqueezedText( buf, recursive, recursive );
    return buf.toString();
  }


  public boolean isComplete() {
    return true;
  }

  
}
