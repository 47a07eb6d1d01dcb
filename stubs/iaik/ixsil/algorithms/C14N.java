/* Part of the replacement for the XML-signature library's algorithms: Canonical XML 1.0 (with or
   without comments) of a node set or of an XML octet stream, done by the platform's
   javax.xml.crypto TransformService (namespace nodes of a node set are first made the elements'
   own, see ownNamespaceNodes). */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.XPathUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class C14N {

  static final String WITHOUT_COMMENTS = CanonicalizationMethod.INCLUSIVE;
  static final String WITH_COMMENTS = CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS;

  private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

  /** Canonical form of input (a NodeList node set or an InputStream of a document); null method
   * means without comments. */
  static InputStream canonicalize(java.lang.Object input, URI inputURI, String method) throws AlgorithmException {
    if (method == null) {
      method = WITHOUT_COMMENTS;
    }
    if (!method.equals(WITHOUT_COMMENTS) && !method.equals(WITH_COMMENTS)) {
      throw new AlgorithmException("C14N.01", new java.lang.Object[] { method });
    }
    try {
      NodeList nodes;
      if (input instanceof InputStream) {
        Document doc = DOMUtils.createDocumentFromXMLInstance((InputStream) input, inputURI, DOMUtils.VALIDATION_NO_);
        nodes = XPathUtils.selectNodeSet(doc, "(//. | //@* | //namespace::*)", doc, null, null);
      } else if (input instanceof NodeList) {
        nodes = (NodeList) input;
      } else {
        throw new AlgorithmException("C14N.02");
      }
      final Set set = new LinkedHashSet();
      for (int i = 0; i < nodes.getLength(); i++) {
        set.add(nodes.item(i));
      }
      List added = ownNamespaceNodes(set);
      try {
        TransformService ts = TransformService.getInstance(method, "DOM");
        ts.init(null);
        NodeSetData data = new NodeSetData() {
          public Iterator iterator() {
            return set.iterator();
          }
        };
        return ((OctetStreamData) ts.transform(data, null)).getOctetStream();
      } finally {
        for (int i = 0; i < added.size(); i++) {
          Attr a = (Attr) added.get(i);
          a.getOwnerElement().removeAttributeNode(a);
        }
      }
    } catch (AlgorithmException e) {
      throw e;
    } catch (Exception e) {
      throw new AlgorithmException("C14N.03", e);
    }
  }

  private static boolean isNamespaceDeclaration(Node n) {
    return n.getNodeType() == Node.ATTRIBUTE_NODE && XMLNS.equals(n.getNamespaceURI());
  }

  /**
   * The platform's XPath gives the namespace node of an inherited declaration as the declaring
   * ancestor's xmlns attribute. For each element of the set, the in-scope declarations in the set
   * are copied onto the element (and so become its own namespace nodes), and declarations whose
   * element is not in the set are taken out of it. Gives the copies, to be removed afterwards.
   */
  private static List ownNamespaceNodes(Set set) {
    List added = new ArrayList();
    List elements = new ArrayList();
    for (Iterator i = set.iterator(); i.hasNext();) {
      Node n = (Node) i.next();
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        elements.add(n);
      }
    }
    for (int i = 0; i < elements.size(); i++) {
      Element e = (Element) elements.get(i);
      Set seen = new HashSet();
      NamedNodeMap own = e.getAttributes();
      for (int j = 0; j < own.getLength(); j++) {
        if (isNamespaceDeclaration(own.item(j))) {
          seen.add(own.item(j).getLocalName());
        }
      }
      for (Node p = e.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode()) {
        NamedNodeMap attrs = p.getAttributes();
        for (int j = 0; j < attrs.getLength(); j++) {
          Attr a = (Attr) attrs.item(j);
          if (isNamespaceDeclaration(a) && seen.add(a.getLocalName()) && set.contains(a)) {
            Attr copy = e.getOwnerDocument().createAttributeNS(XMLNS, a.getName());
            copy.setValue(a.getValue());
            e.setAttributeNodeNS(copy);
            set.add(copy);
            added.add(copy);
          }
        }
      }
    }
    for (Iterator i = set.iterator(); i.hasNext();) {
      Node n = (Node) i.next();
      if (isNamespaceDeclaration(n) && ((Attr) n).getOwnerElement() != null && !set.contains(((Attr) n).getOwnerElement())) {
        i.remove();
      }
    }
    return added;
  }
}
