/* Replacement for the JSSE adapter's class SessionIdEnumeration: turns an enumeration of
   SessionIdKeys into one of the id byte arrays, as SSLSessionContext.getIds gives them. */
package iaik.security.jsse.net;

import java.util.Enumeration;

class SessionIdEnumeration implements Enumeration {

  private final Enumeration keys;

  SessionIdEnumeration(Enumeration keys) {
    this.keys = keys;
  }

  public boolean hasMoreElements() {
    return keys.hasMoreElements();
  }

  public Object nextElement() {
    return ((SessionIdKey) keys.nextElement()).getId();
  }
}
