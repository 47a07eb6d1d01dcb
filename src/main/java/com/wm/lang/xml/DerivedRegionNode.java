/*
 * Region node that presents another node's identity as its own: name, namespace, attributes,
 * namespace declarations, HTML type, parent, generated tags and false-node status are all read
 * from referenceNode. Child navigation instead runs over the region's real children, through the
 * inherited real-child helpers. The document constructor leaves referenceNode null, so it must be
 * set before any delegating method is called.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.HtmlType;
import com.wm.util.Name;

/** Represents a region node that takes its name, attributes and namespace
  * declarations from a reference node.
  */
abstract class DerivedRegionNode extends GeneralRegionNode
{
  Node referenceNode;

  DerivedRegionNode (DerivedRegionNode source)
  {
    super(source);
    // The reference is shared with the source rather than copied, so the clone stands in for the
    // same node.
    referenceNode = source.referenceNode;
  }

  DerivedRegionNode (Document document)
  {
    super(document);
  }

  void appendGeneratedEndTag(StringBuffer sb)
  {
    referenceNode.appendGeneratedEndTag(sb);
  }

  public boolean appendGeneratedStartTag(StringBuffer sb)
                              throws WMDocumentException
  {
    return referenceNode.appendGeneratedStartTag(sb);
  }

  public String getAttributeValue (Name namespaceUri, Name localname)
  {
    return referenceNode.getAttributeValue(namespaceUri, localname);
  }

  public Attribute getFirstAttribute()
  {
    return referenceNode.getFirstAttribute();
  }

  public Node getFirstChild() throws WMDocumentException
  {
    return getFirstRealChild();
  }

  public NamespaceDecl getFirstNamespaceDecl()
  {
    return referenceNode.getFirstNamespaceDecl();
  }

  public HtmlType getHtmlType()
  {
    return referenceNode.getHtmlType();
  }

  public Node getLastChild() throws WMDocumentException
  {
    return getLastRealChild();
  }

  public Name getLocalName()
  {
    return referenceNode.getLocalName();
  }

  public Name getNamespacePrefix()
  {
    return referenceNode.getNamespacePrefix();
  }

  public Name getNamespaceUri()
  {
    return referenceNode.getNamespaceUri();
  }

  public NamespaceDecl getNextNamespaceDecl (NamespaceDecl namespacedecl)
  {
    return referenceNode.getNextNamespaceDecl(namespacedecl);
  }

  public Node getNextSiblingOfChild (Node child)
  {
    return getNextRealSiblingOfChild(child);
  }

  public Node getParent()
  {
    // Reports the reference node's parent, so the region appears to sit where its reference node
    // sits.
    return referenceNode.getParent();
  }

  public Node getPreviousSiblingOfChild (Node child)
  {
    return getPreviousRealSiblingOfChild(child);
  }

  public String getText() throws WMDocumentException
  {
    StringBuffer sb = new StringBuffer();

    HtmlType htmltype = referenceNode.getHtmlType();

    // Whitespace is squeezed unless the reference's HTML type turns squeezing off. A null HTML
    // type also squeezes.
    if (htmltype != null && htmltype.squeeze == false) {
      appendText(sb, true);
    }
    else {
      appendSqueezedText(sb, true, false);
    }
    return sb.toString();
  }

  public boolean isFalseNode()
  {
    return referenceNode.isFalseNode();
  }

}
