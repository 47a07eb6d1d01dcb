/* Replacement for the XML-signature library's class SignatureContext: what a signature needs from
   its surroundings, here how its references are resolved. */
package iaik.ixsil.core;

import iaik.ixsil.util.URI;

public class SignatureContext {

  UriResolverParameters uriResolverParameters_;

  /** A context whose relative reference URIs are taken relative to baseUri. */
  public SignatureContext(URI baseUri) {
    uriResolverParameters_ = new UriResolverParameters(baseUri);
  }
}
