// Replacement for the outside crypto library's class iaik.x509.V3Extension: the base of X.509 v3
// extensions. A subclass names its identifier (getObjectID) and converts its value (the contents of
// the extnValue OCTET STRING) with init/toASN1Object; this class keeps the critical flag.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public abstract class V3Extension {

  protected boolean critical;

  public abstract ObjectID getObjectID();

  public abstract void init(ASN1Object extensionValue) throws X509ExtensionException;

  public abstract ASN1Object toASN1Object() throws X509ExtensionException;

  public boolean isCritical() {
    return critical;
  }

  public void setCritical(boolean critical) {
    this.critical = critical;
  }

  public String getName() {
    return getObjectID().getName();
  }

  public int hashCode() {
    return getObjectID().hashCode();
  }

  public String toString() {
    return getName();
  }
}
