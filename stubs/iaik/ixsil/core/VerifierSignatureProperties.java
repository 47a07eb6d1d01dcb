/* Replacement for the XML-signature library's interface VerifierSignatureProperties: a SignatureProperties element a reference points to (implemented by SignatureProperties). */
package iaik.ixsil.core;

import org.w3c.dom.Element;

public interface VerifierSignatureProperties {

  Element toElement();
}
