/* Replacement for the XML-signature library's interface SignerReference: a reference being made (implemented by ReferenceImpl). */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

public interface SignerReference {

  String getId();

  void setId(String id);

  String getURI();

  void setURI(URI uri);

  String getType();

  void setType(URI type);

  void setExplicitData(InputStream data, boolean nonXML);

  DigestAlgorithm getDigestAlgorithm();

  void setDigestAlgorithm(DigestAlgorithm algorithm) throws ReferenceException;

  Transform[] getTransforms();

  int getTransformsNumber();

  void insertTransformAt(Transform transform, int position) throws ReferenceException;

  void removeTransformAt(int position);
}
