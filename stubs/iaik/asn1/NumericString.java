// Replacement for the outside crypto library's class iaik.asn1.NumericString: an ASN.1 NumericString.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNumericString;

public class NumericString extends ASN1String {

  public NumericString(String value) {
    super(ASN.NumericString, value);
  }

  public ASN1Primitive toPrimitive() {
    return new DERNumericString(value);
  }
}
