/* Replacement for the XML-signature library's class CanonicalizationAlgorithm: a canonicalization
   method, which is also a transform (the same URI serves as SignedInfo's CanonicalizationMethod
   and as a reference's Transform); canonicalize() gives the octets of its node set input. */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;

import java.io.InputStream;

public abstract class CanonicalizationAlgorithm extends Transform {

  public abstract InputStream canonicalize() throws AlgorithmException;

  public java.lang.Object transform() throws AlgorithmException {
    return canonicalize();
  }
}
