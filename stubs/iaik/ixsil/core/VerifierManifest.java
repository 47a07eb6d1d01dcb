/* Replacement for the XML-signature library's interface VerifierManifest: a manifest being verified (implemented by ManifestImpl). */
package iaik.ixsil.core;

import org.w3c.dom.Element;

public interface VerifierManifest {

  String getId();

  VerifierReference[] getVerifierReferences();

  Element toElement();
}
