/* Replacement for the XML-signature library's interface SignerSignature: a signature being made (implemented by XMLSignatureImpl). */
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.SignerKeyManager;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public interface SignerSignature {

  void setId(String id);

  String getId();

  SignerSignedInfo getSignerSignedInfo();

  Object createObject(SignerSignatureProperties signatureProperties);

  Object createObject(SignerManifest manifest);

  Object createObject(Element content);

  Object createObject(DocumentFragment content);

  Object createObject(String content);

  Object addObject(Object object);

  Object removeObject(Object object);

  Object[] getObjects();

  void setKeyManager(SignerKeyManager keyManager) throws SignatureException;

  void sign() throws SignatureException;
}
