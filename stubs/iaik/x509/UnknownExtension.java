// Replacement for the outside crypto library's class iaik.x509.UnknownExtension: an extension whose
// identifier has no registered class; it keeps the value as decoded.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class UnknownExtension extends V3Extension {

  private ObjectID oid;
  private ASN1Object value;

  public UnknownExtension(ObjectID oid) {
    this.oid = oid;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionValue) {
    value = extensionValue;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  public ASN1Object getValue() {
    return value;
  }
}
