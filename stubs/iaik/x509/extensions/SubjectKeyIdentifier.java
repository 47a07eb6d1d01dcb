// Replacement for the outside crypto library's class iaik.x509.extensions.SubjectKeyIdentifier: the
// X.509 subject key identifier extension (2.5.29.14).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * Keeps the key identifier array as given; get returns that same array, not a copy.
 */
public class SubjectKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

  private byte[] keyIdentifier;

  public SubjectKeyIdentifier() {
  }

  public SubjectKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object value) throws X509ExtensionException {
    if (!(value instanceof OCTET_STRING))
      throw new X509ExtensionException("SubjectKeyIdentifier must be an OCTET STRING");
    keyIdentifier = (byte[])value.getValue();
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING(keyIdentifier);
  }

  public byte[] get() {
    return keyIdentifier;
  }
}
