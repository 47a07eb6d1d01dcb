/* Replacement for the XML-signature library's interface SignerSignatureProperties: a SignatureProperties element put into a signature (implemented by SignatureProperties). */
package iaik.ixsil.core;

import org.w3c.dom.Element;

public interface SignerSignatureProperties {

  Element toElement();
}
