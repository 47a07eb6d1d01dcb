// Replacement for the outside crypto library's class iaik.asn1.VisibleString: an ASN.1 VisibleString.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERVisibleString;

public class VisibleString extends ASN1String {

  public VisibleString(String value) {
    super(ASN.VisibleString, value);
  }

  public ASN1Primitive toPrimitive() {
    return new DERVisibleString(value);
  }
}
