/*
 * Element node carrying an HtmlType that drives its HTML-specific behaviour. When built from a
 * token, a BASE element sets the document's base URL, and every element rewrites its own URL
 * attribute against the current base. getText picks squeezed or raw text by type. addFosterChild
 * appends a node to the child chain.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.HtmlType;
import com.wm.lang.xml.token.Token;
import com.wm.util.Name;

class HtmlElementNode extends ElementNode {

  HtmlType htmlType;
  
  HtmlElementNode( Document document, Token token, HtmlType htmlType ) {
    super(document, token);
    this.htmlType = htmlType;

    // Runs before qualifyUrls, so a BASE element's own URL is rewritten against the base it just
    // set. Empty values are ignored.
    if( htmlType == HTMLTreeBuilder.bsID ) {
      // use the <base> tag for document's url override 
      String base = this.getAttributeValue( null, HTMLTreeBuilder.bsID.urlAttribute );
      if( base != null && base.length() != 0 ) {
        this.document.setBaseURL( base );
      }
    }

    this.qualifyUrls();
  }


  HtmlElementNode( Document document, Name name, HtmlType htmlType ) {
    super( document, null, name );
    this.htmlType = htmlType;
  }

  HtmlElementNode( HtmlElementNode that ) {
    super(that);
    this.htmlType = that.htmlType;
  }

  /**
   * Links child after lastChild through prev and next only. On an empty chain the child becomes
   * both firstChild and lastChild.
   */
  public void addFosterChild( Node child ) {

    if( this.firstChild == null ) {
      this.firstChild = child;
      this.lastChild = child;
    }
    else {
      child.prev = this.lastChild;
      this.lastChild.next = child;
      this.lastChild = child;
    }
    return;
  }

  public Node getClone() {
    return new HtmlElementNode( this );
  }


  public HtmlType getHtmlType() {
    return this.htmlType;
  }

  public String getText()
    throws WMDocumentException 
  {
  
    Node kid = this.getFirstChild();
    if( kid == null ) { return ""; }

    StringBuffer buf = new StringBuffer();

      // Non-XML nodes squeeze whitespace when the type is null or asks for it. Otherwise text is
      // appended unchanged; both paths recurse.
      if( !this.isXML() && (this.htmlType == null || this.htmlType.squeeze) )  {
      this.appendSqueezedText( buf, true, false );
    }
    else {
      this.appendText( buf, true );
    }

    return buf.toString();
  }

  public void qualifyUrls() {
    // validate base url
    String base = this.document.getBaseURL();
    
    // Needs a base URL, a type naming a URL attribute, and at least one attribute. Flag bit 0x10
    // is set after a rewrite.
    if( base == null || this.htmlType == null || this.htmlType.urlAttribute == null ||
        this.firstAttribute == null ) 
      return;

    // now get the value
    Attribute attr = this.findAttribute( null, this.htmlType.urlAttribute );
    if( attr != null ) {
      attr.setValue( Node.qualifyUrl( base, attr.getValue() ) );
      this.multiflags |= 0x10;
    }
                   
  }
  
  
}
