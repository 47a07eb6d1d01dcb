// Replacement for the outside crypto library's class iaik.asn1.NULL: the ASN.1 NULL.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;

public class NULL extends ASN1Object {

  public NULL() {
    asnType = ASN.NULL;
  }

  public Object getValue() {
    return null;
  }

  public ASN1Primitive toPrimitive() {
    return DERNull.INSTANCE;
  }
}
