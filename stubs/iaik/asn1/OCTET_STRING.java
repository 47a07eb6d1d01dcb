// Replacement for the outside crypto library's class iaik.asn1.OCTET_STRING: an ASN.1 OCTET STRING.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

  private byte[] value;

  public OCTET_STRING() {
    this(new byte[0]);
  }

  public OCTET_STRING(byte[] value) {
    asnType = ASN.OCTET_STRING;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public byte[] getWholeValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (byte[])value;
  }

  public ASN1Primitive toPrimitive() {
    return new DEROctetString(value == null ? new byte[0] : value); // no value: empty
  }
}
