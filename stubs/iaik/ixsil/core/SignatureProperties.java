/* Replacement for the XML-signature library's class SignatureProperties: a dsig:SignatureProperties
   element. */
package iaik.ixsil.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureProperties implements SignerSignatureProperties, VerifierSignatureProperties {

  Element element_;

  /** The element, brought into doc when it belongs to another document. */
  public SignatureProperties(Element element, Document doc) {
    element_ = element.getOwnerDocument() == doc ? element : (Element) doc.importNode(element, true);
  }

  public Element toElement() {
    return (Element) element_.cloneNode(true);
  }
}
