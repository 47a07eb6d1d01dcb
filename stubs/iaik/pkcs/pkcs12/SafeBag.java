// Replacement for the outside crypto library's class iaik.pkcs.pkcs12.SafeBag: one entry of a PKCS#12
// safe (its bag type, friendly name and local key id).
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;

public abstract class SafeBag {

  protected String friendlyName;
  protected byte[] localKeyID;

  public abstract ObjectID getBagType();

  public void setFriendlyName(String name) {
    friendlyName = name;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public void setLocalKeyID(byte[] id) {
    localKeyID = id;
  }

  public byte[] getLocalKeyID() {
    return localKeyID;
  }
}
