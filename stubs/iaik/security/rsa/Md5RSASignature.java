// Replacement for the outside crypto library's class iaik.security.rsa.Md5RSASignature: the MD5-with-RSA
// (PKCS#1 v1.5) Signature engine the toolkit provider class registers, built on the tree's RSASignature.
package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.md.Md5;

public class Md5RSASignature extends RSASignature {

  public Md5RSASignature() {
    super(AlgorithmID.md5, new Md5());
  }
}
