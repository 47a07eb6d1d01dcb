// Replacement for the outside crypto library's class iaik.asn1.INTEGER: an ASN.1 INTEGER, valued
// as a BigInteger.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class INTEGER extends ASN1Object {

  private BigInteger value;

  protected INTEGER() {
    asnType = ASN.INTEGER;
  }

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(long value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    this();
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (BigInteger)value;
  }

  public ASN1Primitive toPrimitive() {
    return new ASN1Integer(value);
  }
}
