// Replacement for the outside crypto library's class iaik.x509.extensions.netscape.NetscapeSSLServerName: the
// legacy browser certificate extension 2.16.840.1.113730.1.12 (an IA5String).
package iaik.x509.extensions.netscape;

import iaik.asn1.ObjectID;

public class NetscapeSSLServerName extends NetscapeTextExtension {

  public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.12", "NetscapeSSLServerName");

  public NetscapeSSLServerName() {
  }

  public NetscapeSSLServerName(String text) {
    super(text);
  }

  public ObjectID getObjectID() {
    return oid;
  }
}
