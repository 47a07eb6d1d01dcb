// Replacement for the outside crypto library's class iaik.utils.ExtendedProvider: a
// java.security.Provider with the two registration helpers its providers use. puta registers an
// entry always; putc registers it only under a condition (with no condition given: only when the
// named class can be loaded).
package iaik.utils;

import java.security.Provider;

public class ExtendedProvider extends Provider {

  private static final long serialVersionUID = 1L;

  public ExtendedProvider(String name, double version, String info) {
    super(name, version, info);
  }

  /** Registers the entry. */
  protected void puta(String key, String value) {
    put(key, value);
  }

  /** Registers the entry if condition is true. */
  protected void putc(String key, String value, boolean condition) {
    if (condition)
      put(key, value);
  }

  /** Registers the entry if the class it names is present. */
  protected void putc(String key, String value) {
    try {
      Class.forName(value, false, getClass().getClassLoader());
      put(key, value);
    } catch (ClassNotFoundException e) {
      // left out: the implementation is not present
    } catch (LinkageError e) {
      // left out: the implementation cannot be loaded
    }
  }
}
