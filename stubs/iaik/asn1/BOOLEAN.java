// Replacement for the outside crypto library's class iaik.asn1.BOOLEAN: an ASN.1 BOOLEAN.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Primitive;

public class BOOLEAN extends ASN1Object {

  private boolean value;

  public BOOLEAN(boolean value) {
    asnType = ASN.BOOLEAN;
    this.value = value;
  }

  public Object getValue() {
    return Boolean.valueOf(value);
  }

  public void setValue(Object value) {
    this.value = ((Boolean)value).booleanValue();
  }

  public ASN1Primitive toPrimitive() {
    return ASN1Boolean.getInstance(value);
  }
}
