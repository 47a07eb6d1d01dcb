/* Replacement for the outside SSL engine class SessionID: the id bytes of a TLS session, compared
   by value. */
package iaik.security.ssl;

import java.util.Arrays;

public class SessionID {

  private final byte[] id;

  public SessionID(byte[] id) {
    this.id = id.clone();
  }

  public byte[] getID() {
    return id.clone();
  }

  public boolean equals(Object o) {
    return o instanceof SessionID && Arrays.equals(id, ((SessionID) o).id);
  }

  public int hashCode() {
    return Arrays.hashCode(id);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < id.length; i++) {
      sb.append(Character.forDigit((id[i] >> 4) & 0xf, 16)).append(Character.forDigit(id[i] & 0xf, 16));
    }
    return sb.toString();
  }
}
