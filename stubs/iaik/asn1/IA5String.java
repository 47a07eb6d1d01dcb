// Replacement for the outside crypto library's class iaik.asn1.IA5String: an ASN.1 IA5String.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;

public class IA5String extends ASN1String {

  public IA5String(String value) {
    super(ASN.IA5String, value);
  }

  public ASN1Primitive toPrimitive() {
    return new DERIA5String(value);
  }
}
