package com.wm.lang.xml;

import com.wm.util.Name;

/**
 * <p>This class represents an XML namespace declaration.
 * 
 */


public class NamespaceDecl {
  Name prefix;
  Name uri;
  /**
   * Declarations form a singly linked chain that is searched through next.
   */
  NamespaceDecl next;
  
  Node owner;


  /**
   * <p>Creates a new default namespace declaration with the specified URI.
   * 
   */

  public NamespaceDecl( Name uri ) {
    this( null, uri );
  }

  /**
   * <p>Creates a new namespace declaration with the specified prefix and URI.
   * 
   */

  public NamespaceDecl( Name pref, Name u) {
    this.prefix = pref;
    this.uri = u;
  }

  NamespaceDecl( Name pref, Name u, Node owner ) {
    this(pref, u);
    this.owner = owner;
  }

  /**
   * A null prefix writes the default form xmlns="...". A null URI writes an empty value, as in
   * xmlns:a="".
   */
  void appendGeneratedMarkup( StringBuffer buf ) {
    if( this.prefix == null ) {
      buf.append( "xmlns=\"" );
      if( this.uri != null)
        buf.append( this.uri.toString() );

      buf.append('"');
    }
    else {
      buf.append( "xmlns:" );
      buf.append( this.prefix.toString() );

      buf.append("=\"");
      if( this.uri != null) 
        buf.append( this.uri.toString() );
      buf.append('"');
    }
  }


  /**
   * <p>Appends the namespace declaration to a StringBuffer.
   * 
   */

  public void appendNSDecls( StringBuffer output ) {
    this.appendGeneratedMarkup( output );
  }

  /**
   * Replaces whatever followed this declaration; it does not append to the end of the chain.
   */
  void attachNamespaceDecl( NamespaceDecl that ) {
    this.next = that;
  }


  /**
   * <p>Returns the prefix.
   * 
   */

  public Name getPrefix() {
    return this.prefix;
  }

  /**
   * <p>Returns the URI for the namespace declaration.
   * 
   */

  public Name getUri() {
    return this.uri;
  }


  /**
   * <p>Resolves a prefix to the namespace URI in the declaration chain.
   * 
   */

  public Name getUri( Name pref ) {
    // A null prefix yields null even when the chain holds a default declaration. Prefixes compare
    // by reference, so they must be the same Name instance.
    if( pref == null) return null;

    if( this.prefix == pref ) return this.getUri();

    if( this.next == null ) return null;

    return this.next.getUri( pref );
  }


  /**
   * Unlike getUri, a null prefix here matches the default declaration.
   */
  NamespaceDecl lookupByPrefix( Name pref ) {
    NamespaceDecl decl = this;
    while( true ) {
      if( decl.prefix == pref ) return decl;
      decl = decl.next;
      if( decl == null ) return null;
    }
  }

  /**
   * Despite the parameter name, this compares URIs by reference.
   */
  NamespaceDecl lookupByUri( Name pref ) {
    NamespaceDecl decl = this;
    while( true ) {
      if( decl.uri == pref ) return decl;
      decl = decl.next;
      if( decl == null ) return null;
    }
  }


  void setOwner( Node o ) {
    this.owner = o;
  }

  public void setUri( Name urival ) {
    this.uri = urival;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append( "NamespaceDecl(prefix:'" );
    if( this.prefix != null) sb.append( this.prefix.toString() );
    
    sb.append( "' uri:'" );
    if( this.uri != null ) sb.append( this.uri.toString() );

    sb.append( "' owner:'" );
    if( this.owner != null ) sb.append( this.owner.toString() );

    sb.append( "')" );
    return sb.toString();
  }

}
