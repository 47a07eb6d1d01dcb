// Part of the replacement for the outside crypto library's iaik.asn1 package: the common base of
// the ASN.1 character string types.
package iaik.asn1;

public abstract class ASN1String extends ASN1Object {

  protected String value;

  protected ASN1String(ASN type, String value) {
    asnType = type;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (String)value;
  }

  public String toString() {
    return value;
  }
}
