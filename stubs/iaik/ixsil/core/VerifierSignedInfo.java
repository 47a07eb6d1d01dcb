/* Replacement for the XML-signature library's interface VerifierSignedInfo: the SignedInfo of a signature being verified (implemented by SignedInfoImpl). */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;

public interface VerifierSignedInfo {

  CanonicalizationAlgorithm getCanonicalizationAlgorithm();

  SignatureAlgorithm getSignatureAlgorithm();
}
