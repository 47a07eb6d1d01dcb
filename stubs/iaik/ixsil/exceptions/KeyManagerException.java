/* Replacement for the XML-signature library's class KeyManagerException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class KeyManagerException extends IXSILException {

  public KeyManagerException(String key) {
    super(key);
  }

  public KeyManagerException(String key, Exception cause) {
    super(key, cause);
  }

  public KeyManagerException(String key, Object[] args) {
    super(key, args);
  }

  public KeyManagerException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
