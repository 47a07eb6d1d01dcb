// Replacement for the outside crypto library's class iaik.x509.extensions.netscape.NetscapeCaPolicyUrl: the
// legacy browser certificate extension 2.16.840.1.113730.1.8 (an IA5String).
package iaik.x509.extensions.netscape;

import iaik.asn1.ObjectID;

public class NetscapeCaPolicyUrl extends NetscapeTextExtension {

  public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.8", "NetscapeCaPolicyUrl");

  public NetscapeCaPolicyUrl() {
  }

  public NetscapeCaPolicyUrl(String text) {
    super(text);
  }

  public ObjectID getObjectID() {
    return oid;
  }
}
