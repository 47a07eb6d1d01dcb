/* Replacement for the XML-signature library's interface VerifierKeyManager: finds the key to
   verify a signature with from the signature's KeyInfo element. */
package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyManagerException;

import java.security.Key;

import org.w3c.dom.Element;

public interface VerifierKeyManager {

  void setKeyInfo(Element keyInfo) throws KeyManagerException;

  Key getVerifierKey() throws KeyManagerException;
}
