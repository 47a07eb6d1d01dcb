/* Replacement for the JSSE adapter's class SessionIdKey: a session id as a hash key, compared by
   value. */
package iaik.security.jsse.net;

import java.util.Arrays;

class SessionIdKey {

  private final byte[] id;

  SessionIdKey(byte[] id) {
    this.id = id.clone();
  }

  byte[] getId() {
    return id.clone();
  }

  public boolean equals(Object o) {
    return o instanceof SessionIdKey && Arrays.equals(id, ((SessionIdKey) o).id);
  }

  public int hashCode() {
    return Arrays.hashCode(id);
  }
}
