/* Replacement for the XML-signature library's class TransformImplCanonicalXML: Canonical XML 1.0,
   without comments, or with comments when made for the #WithComments URI; as a transform its input
   may also be an octet stream, which is parsed first. */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;

import java.io.InputStream;

public class TransformImplCanonicalXML extends CanonicalizationAlgorithm {

  public TransformImplCanonicalXML() {
  }

  public InputStream canonicalize() throws AlgorithmException {
    return C14N.canonicalize(input_, inputURI_, uri(uri_));
  }
}
