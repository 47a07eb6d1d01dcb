// Replacement for the outside crypto library's class iaik.asn1.UTF8String: an ASN.1 UTF8String.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERUTF8String;

public class UTF8String extends ASN1String {

  public UTF8String(String value) {
    super(ASN.UTF8String, value);
  }

  public ASN1Primitive toPrimitive() {
    return new DERUTF8String(value);
  }
}
