/* Replacement for the XML-signature library's interface SignerSignedInfo: the SignedInfo of a signature being made (implemented by SignedInfoImpl). */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;

public interface SignerSignedInfo {

  CanonicalizationAlgorithm getCanonicalizationAlgorithm();

  SignatureAlgorithm getSignatureAlgorithm();

  SignerReference[] getSignerReferences();
}
