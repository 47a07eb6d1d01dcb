// Replacement for the outside crypto library's class iaik.asn1.BMPString: an ASN.1 BMPString.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBMPString;

public class BMPString extends ASN1String {

  public BMPString(String value) {
    super(ASN.BMPString, value);
  }

  public ASN1Primitive toPrimitive() {
    return new DERBMPString(value);
  }
}
