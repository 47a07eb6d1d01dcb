/* Replacement for the XML-signature library's class iaik.ixsil.core.Object: a dsig:Object element
   of a signature and its content. (In this package the name Object means this class; java.lang's
   is written in full.) */
package iaik.ixsil.core;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Object {

  /** The dsig:Object element. */
  Element containerDOMElem_;

  /** Its Id, or null. */
  String id_;

  /** Elements of the content that have an Id attribute. */
  Set containedElemsWithID_;

  /** Whether the element is part of its signature. */
  boolean addedToSignature_;

  /** An Object element read from a signature. */
  Object(Element objectElem, Document doc) {
    containerDOMElem_ = objectElem;
    String id = objectElem.getAttributeNS(null, "Id");
    id_ = id.length() == 0 ? null : id;
    containedElemsWithID_ = new HashSet();
    for (Node n = objectElem.getFirstChild(); n != null; n = n.getNextSibling()) {
      collectIds(n);
    }
    addedToSignature_ = true;
  }

  private Object(Document doc) {
    containerDOMElem_ = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:Object");
    containedElemsWithID_ = new HashSet();
  }

  private Object(Document doc, Node content) {
    this(doc);
    collectIds(content);
    containerDOMElem_.appendChild(content);
  }

  Object(Document doc, Element content) {
    this(doc, (Node) content);
  }

  Object(Document doc, DocumentFragment content) {
    this(doc, (Node) content);
  }

  Object(Document doc, String content) {
    this(doc, (Node) doc.createTextNode(content));
  }

  Object(Document doc, ManifestImpl manifest) {
    this(doc, (Node) manifest.manifestDOMElem_);
  }

  Object(Document doc, SignatureProperties properties) {
    this(doc, (Node) properties.element_);
  }

  private void collectIds(Node n) {
    if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).hasAttributeNS(null, "Id")) {
      containedElemsWithID_.add(n);
    }
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      collectIds(c);
    }
  }

  public Element toElement() {
    return (Element) containerDOMElem_.cloneNode(true);
  }
}
