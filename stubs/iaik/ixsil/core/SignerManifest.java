/* Replacement for the XML-signature library's interface SignerManifest: a manifest being made (implemented by ManifestImpl). */
package iaik.ixsil.core;

import iaik.ixsil.exceptions.ManifestException;

import org.w3c.dom.Element;

public interface SignerManifest {

  String getId();

  void setId(String id);

  SignerReference createReference();

  SignerReference addReference(SignerReference reference) throws ManifestException;

  SignerReference removeReference(SignerReference reference);

  SignerReference[] getSignerReferences();

  void computeDigestValues() throws ManifestException;

  Element toElement();
}
