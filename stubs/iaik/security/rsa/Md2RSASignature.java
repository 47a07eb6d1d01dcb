// Replacement for the outside crypto library's class iaik.security.rsa.Md2RSASignature: the MD2-with-RSA
// (PKCS#1 v1.5) Signature engine the toolkit provider class registers, built on the tree's RSASignature.
package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.md.Md2;

public class Md2RSASignature extends RSASignature {

  public Md2RSASignature() {
    super(AlgorithmID.md2, new Md2());
  }
}
