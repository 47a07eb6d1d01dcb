// Part of the replacement for the outside crypto library's iaik.x509.extensions.netscape package:
// the common form of the legacy browser certificate extensions whose value is one IA5String.
package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.IA5String;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

abstract class NetscapeTextExtension extends V3Extension {

  private String text;

  NetscapeTextExtension() {
  }

  NetscapeTextExtension(String text) {
    this.text = text;
  }

  public void init(ASN1Object value) throws X509ExtensionException {
    Object v = value.getValue();
    if (!(v instanceof String))
      throw new X509ExtensionException(getName() + " must be a text");
    text = (String)v;
  }

  public ASN1Object toASN1Object() {
    return new IA5String(text);
  }

  public String getText() {
    return text;
  }

  public String toString() {
    return getName() + ": " + text;
  }
}
