// Replacement for the outside crypto library's class iaik.x509.extensions.KeyUsage: the X.509 key
// usage extension (2.5.29.15). get() gives the bits as an int, the first bit of the BIT STRING
// (digitalSignature) as 1, the next (nonRepudiation) as 2, and so on.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class KeyUsage extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

  public static final int digitalSignature = 0x01;
  public static final int nonRepudiation = 0x02;
  public static final int keyEncipherment = 0x04;
  public static final int dataEncipherment = 0x08;
  public static final int keyAgreement = 0x10;
  public static final int keyCertSign = 0x20;
  public static final int cRLSign = 0x40;
  public static final int encipherOnly = 0x80;
  public static final int decipherOnly = 0x100;

  private int usage;

  public KeyUsage() {
  }

  public KeyUsage(int usage) {
    this.usage = usage;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object value) throws X509ExtensionException {
    if (!(value instanceof BIT_STRING))
      throw new X509ExtensionException("KeyUsage must be a BIT STRING");
    String bits = ((BIT_STRING)value).getBinaryString();
    usage = 0;
    for (int i = 0; i < bits.length(); i++)
      if (bits.charAt(i) == '1')
        usage |= 1 << i;
  }

  public ASN1Object toASN1Object() {
    StringBuffer bits = new StringBuffer();
    for (int i = 0; i < 9; i++)
      bits.append((usage & (1 << i)) != 0 ? '1' : '0');
    int len = bits.length();
    while (len > 0 && bits.charAt(len - 1) == '0')
      len--;
    return new BIT_STRING(bits.substring(0, len));
  }

  public int get() {
    return usage;
  }

  public void set(int usage) {
    this.usage = usage;
  }
}
