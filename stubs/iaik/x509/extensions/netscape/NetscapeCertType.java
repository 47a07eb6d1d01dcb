// Replacement for the outside crypto library's class iaik.x509.extensions.netscape.NetscapeCertType:
// the legacy browser certificate type extension 2.16.840.1.113730.1.1 (a BIT STRING; get() gives the
// first bit, SSL client, as 1, the next as 2, and so on).
package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class NetscapeCertType extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1", "NetscapeCertType");

  private int type;

  public NetscapeCertType() {
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object value) throws X509ExtensionException {
    if (!(value instanceof BIT_STRING))
      throw new X509ExtensionException("NetscapeCertType must be a BIT STRING");
    String bits = ((BIT_STRING)value).getBinaryString();
    type = 0;
    for (int i = 0; i < bits.length(); i++)
      if (bits.charAt(i) == '1')
        type |= 1 << i;
  }

  public ASN1Object toASN1Object() {
    StringBuffer bits = new StringBuffer();
    for (int i = 0; i < 8; i++)
      bits.append((type & (1 << i)) != 0 ? '1' : '0');
    int len = bits.length();
    while (len > 0 && bits.charAt(len - 1) == '0')
      len--;
    return new BIT_STRING(bits.substring(0, len));
  }

  public int get() {
    return type;
  }
}
