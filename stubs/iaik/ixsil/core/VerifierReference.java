/* Replacement for the XML-signature library's interface VerifierReference: a reference being verified (implemented by ReferenceImpl). */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;

public interface VerifierReference {

  String getId();

  String getURI();

  String getType();

  DigestAlgorithm getDigestAlgorithm();

  Transform[] getTransforms();

  boolean verifyDigest() throws ReferenceException;

  boolean refersToObject();

  boolean refersToManifest();

  boolean refersToSignatureProperties();

  boolean refersToSignatureProperty();

  Object dereferenceObject() throws ReferenceException;

  VerifierManifest dereferenceManifest() throws ReferenceException;

  VerifierSignatureProperties dereferenceSignatureProperties() throws ReferenceException;

  SignatureProperty dereferenceSignatureProperty() throws ReferenceException;
}
