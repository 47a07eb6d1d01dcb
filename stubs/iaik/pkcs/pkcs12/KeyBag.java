// Replacement for the outside crypto library's class iaik.pkcs.pkcs12.KeyBag: a private key entry of
// a PKCS#12 file (stored password-encrypted, as a pkcs8ShroudedKeyBag).
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;

import java.security.PrivateKey;

public class KeyBag extends SafeBag {

  private PrivateKey privateKey;

  public KeyBag(PrivateKey privateKey) {
    this.privateKey = privateKey;
  }

  public ObjectID getBagType() {
    return ObjectID.pkcs12_pkcs8ShroudedKeyBag;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }
}
