// Replacement for the outside crypto library's class iaik.asn1.SEQUENCE: an ASN.1 SEQUENCE.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class SEQUENCE extends ConstructedType {

  public SEQUENCE() {
    asnType = ASN.SEQUENCE;
  }

  public SEQUENCE(boolean indefiniteLength) {
    this();
    setIndefiniteLength(indefiniteLength);
  }

  public ASN1Primitive toPrimitive() {
    return new DERSequence(componentsVector());
  }
}
