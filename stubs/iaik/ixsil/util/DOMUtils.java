/* Replacement for the XML-signature library's class DOMUtils: DOM helpers for finding child
   elements by namespace and name, setting attributes, registering Id attributes (so that
   Document.getElementById finds their elements) and parsing XML documents. */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DOMUtils {

  /** Parsing mode of createDocumentFromXMLInstance: no validation. */
  public static final int VALIDATION_NO_ = 1;

  /**
   * The number-th (counting from 1) child element of parent with the given namespace and local
   * name, or null.
   */
  public static Element getChildElementByTagNameNS(Element parent, String namespaceURI, String localName, int number) {
    int found = 0;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && checkExpandedElementName((Element) n, namespaceURI, localName)
          && ++found == number) {
        return (Element) n;
      }
    }
    return null;
  }

  /** Whether the element has the given namespace (null or "" for none) and local name. */
  public static boolean checkExpandedElementName(Element element, String namespaceURI, String localName) {
    if (element == null) {
      return false;
    }
    String ns = element.getNamespaceURI();
    boolean sameNs = (ns == null || ns.length() == 0) ? (namespaceURI == null || namespaceURI.length() == 0)
        : ns.equals(namespaceURI);
    String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    return sameNs && name.equals(localName);
  }

  /** Sets the attribute (prefix null or "" for none), or removes it when value is null. */
  public static void setAttribute(Element element, String namespaceURI, String prefix, String localName, String value) {
    if (value == null) {
      element.removeAttributeNS(namespaceURI, localName);
    } else {
      String qName = prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
      element.setAttributeNS(namespaceURI, qName, value);
    }
  }

  /** Marks the element's attribute holding id as its ID attribute. */
  public static void registerID(Document doc, Element element, String id) throws DOMUtilsException {
    Attr attr = idAttribute(element, id);
    if (attr == null) {
      throw new DOMUtilsException("DOMUtils.01", new Object[] { id });
    }
    try {
      element.setIdAttributeNode(attr, true);
    } catch (Exception e) {
      throw new DOMUtilsException("DOMUtils.02", new Object[] { id }, e);
    }
  }

  /** Unmarks the ID attribute of the element the id stands for, if any. */
  public static void unregisterID(Document doc, String id) throws DOMUtilsException {
    Element element = doc.getElementById(id);
    if (element == null) {
      return;
    }
    try {
      element.setIdAttributeNode(idAttribute(element, id), false);
    } catch (Exception e) {
      throw new DOMUtilsException("DOMUtils.02", new Object[] { id }, e);
    }
  }

  private static Attr idAttribute(Element element, String id) {
    Attr attr = element.getAttributeNodeNS(null, "Id");
    if (attr != null && attr.getValue().equals(id)) {
      return attr;
    }
    NamedNodeMap attrs = element.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      if (((Attr) attrs.item(i)).getValue().equals(id)) {
        return (Attr) attrs.item(i);
      }
    }
    return null;
  }

  /** Parses an XML document (namespace aware, not validating); baseUri serves relative system
   * ids. */
  public static Document createDocumentFromXMLInstance(InputStream input, URI baseUri, int mode)
      throws DOMUtilsException {
    if (mode != VALIDATION_NO_) {
      throw new DOMUtilsException("DOMUtils.03", new Object[] { Integer.valueOf(mode) });
    }
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      InputSource source = new InputSource(input);
      if (baseUri != null) {
        source.setSystemId(baseUri.toString());
      }
      return f.newDocumentBuilder().parse(source);
    } catch (Exception e) {
      throw new DOMUtilsException("DOMUtils.04", e);
    }
  }
}
