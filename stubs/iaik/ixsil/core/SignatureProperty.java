/* Replacement for the XML-signature library's class SignatureProperty: a dsig:SignatureProperty
   element. */
package iaik.ixsil.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureProperty {

  private final Element element_;

  /** The element, brought into doc when it belongs to another document. */
  public SignatureProperty(Element element, Document doc) {
    element_ = element.getOwnerDocument() == doc ? element : (Element) doc.importNode(element, true);
  }

  public Element toElement() {
    return (Element) element_.cloneNode(true);
  }
}
