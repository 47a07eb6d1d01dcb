/* Replacement for the XML-signature library's class Algorithm: base of the algorithms a signature
   names by URI (digest, signature, canonicalization, transform). The algorithm factory makes them
   and tells them their URI. */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Algorithm {

  /** The algorithm's URI. */
  protected URI uri_;

  void setURI(URI uri) {
    uri_ = uri;
  }

  /** Reads the algorithm's parameters from its element (e.g. dsig:DigestMethod); none here. */
  public void setParameters(Element element) throws AlgorithmException {
  }

  /** The element that names the algorithm in a signature, e.g. dsig:Transform. */
  protected abstract String elementName();

  public Element toElement(Document doc) throws AlgorithmException {
    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.01");
    }
    Element e = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:" + elementName());
    e.setAttributeNS(null, "Algorithm", uri_.toString());
    return e;
  }

  static String uri(URI uri) {
    return uri == null ? null : uri.toString();
  }
}
