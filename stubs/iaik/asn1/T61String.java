// Replacement for the outside crypto library's class iaik.asn1.T61String: an ASN.1 T61String (TeletexString).
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERT61String;

public class T61String extends ASN1String {

  public T61String(String value) {
    super(ASN.T61String, value);
  }

  public ASN1Primitive toPrimitive() {
    return new DERT61String(value);
  }
}
