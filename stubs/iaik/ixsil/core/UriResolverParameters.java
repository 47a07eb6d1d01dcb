/* Replacement for the XML-signature library's class UriResolverParameters: how the references of a
   signature get their data: the base URI for relative URIs, the resolver of same-document URIs
   ("" is the document, "#id" the element with that Id; comments left out) and the resolver of
   other URIs. */
package iaik.ixsil.core;

import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.XPathUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UriResolverParameters {

  public URI baseUri;
  public InternalReferenceResolverInterface localResolver;
  public ExternalReferenceResolverImpl externalResolver;

  public UriResolverParameters(URI baseUri) {
    this.baseUri = baseUri;
    this.localResolver = new SameDocument();
    this.externalResolver = new ExternalReferenceResolverImpl(baseUri);
  }

  public UriResolverParameters(UriResolverParameters other) {
    baseUri = other.baseUri;
    localResolver = other.localResolver;
    externalResolver = other.externalResolver;
  }

  static class SameDocument implements InternalReferenceResolverInterface {
    public java.lang.Object resolve(URI uri, Document doc) throws Exception {
      Node root = doc;
      String expr = "(//. | //@* | //namespace::*)[not(self::comment())]";
      if (uri.isReference()) {
        Element e = doc.getElementById(uri.getReference());
        if (e == null) {
          throw new IllegalArgumentException("no element with Id " + uri.getReference());
        }
        root = e;
        expr = "(.//. | .//@* | .//namespace::*)[not(self::comment())]";
      } else if (!uri.isEmpty()) {
        throw new IllegalArgumentException("not a same-document URI: " + uri);
      }
      return XPathUtils.selectNodeSet(root, expr, root, null, null);
    }
  }
}
