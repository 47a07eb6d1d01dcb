// Replacement for the outside crypto library's class iaik.security.rsa.ShaRSASignature: the SHA-1-with-RSA
// (PKCS#1 v1.5) Signature engine the toolkit provider class registers, built on the tree's RSASignature.
package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.md.SHA;

public class ShaRSASignature extends RSASignature {

  public ShaRSASignature() {
    super(AlgorithmID.sha1, new SHA());
  }
}
