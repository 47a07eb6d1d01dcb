// Replacement for the outside crypto library's class iaik.asn1.UNIString: an ASN.1 UniversalString.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERUniversalString;

public class UNIString extends ASN1String {

  public UNIString(String value) {
    super(ASN.UNIString, value);
  }

  public ASN1Primitive toPrimitive() {
    return new DERUniversalString(value.getBytes(java.nio.charset.Charset.forName("UTF-32BE")));
  }
}
