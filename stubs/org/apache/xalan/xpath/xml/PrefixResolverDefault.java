/* Replacement for the old XPath API class org.apache.xalan.xpath.xml.PrefixResolverDefault:
   resolves namespace prefixes by the declarations in scope at a node. */
package org.apache.xalan.xpath.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PrefixResolverDefault {

  private final Node node;

  public PrefixResolverDefault(Node node) {
    this.node = node instanceof Document ? ((Document) node).getDocumentElement() : node;
  }

  /** The namespace the prefix is bound to at the node ("" for the default namespace), or null. */
  public String getNamespaceForPrefix(String prefix) {
    if ("xml".equals(prefix)) {
      return "http://www.w3.org/XML/1998/namespace";
    }
    String attr = prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
    for (Node n = node; n != null; n = n.getParentNode()) {
      if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
        n = ((Attr) n).getOwnerElement();
        if (n == null) {
          break;
        }
      }
      if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).hasAttribute(attr)) {
        return ((Element) n).getAttribute(attr);
      }
    }
    return null;
  }
}
