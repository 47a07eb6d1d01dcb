// Replacement for the outside crypto library's class iaik.asn1.SET: an ASN.1 SET (written sorted,
// as DER asks).
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;

public class SET extends ConstructedType {

  public SET() {
    asnType = ASN.SET;
  }

  public SET(boolean indefiniteLength) {
    this();
    setIndefiniteLength(indefiniteLength);
  }

  public ASN1Primitive toPrimitive() {
    return new DERSet(componentsVector());
  }
}
