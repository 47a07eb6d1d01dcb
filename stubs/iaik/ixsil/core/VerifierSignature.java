/* Replacement for the XML-signature library's interface VerifierSignature: a signature being verified (implemented by XMLSignatureImpl). */
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.VerifierKeyManager;

public interface VerifierSignature {

  String getId();

  VerifierSignedInfo getVerifierSignedInfo();

  Object[] getObjects();

  VerifierKeyManager getKeyManager() throws SignatureException;

  void setKeyManager(VerifierKeyManager keyManager);

  void verify() throws SignatureException;
}
