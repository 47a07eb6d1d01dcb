/* Replacement for the XML-signature library's interface SignerKeyManager: gives the KeyInfo
   element a signer puts into its signature. */
package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyManagerException;

import org.w3c.dom.Element;

public interface SignerKeyManager {

  /** The Id of the KeyInfo element, or null. */
  String getId();

  /** The dsig:KeyInfo element, or null if there is no key information. */
  Element getKeyInfo() throws KeyManagerException;
}
