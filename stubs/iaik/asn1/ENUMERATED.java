// Replacement for the outside crypto library's class iaik.asn1.ENUMERATED: an ASN.1 ENUMERATED.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;

public class ENUMERATED extends INTEGER {

  public ENUMERATED(int value) {
    super(BigInteger.valueOf(value));
    asnType = ASN.ENUMERATED;
  }

  public ASN1Primitive toPrimitive() {
    return new ASN1Enumerated((BigInteger)getValue());
  }
}
