/* Replacement for the XML-signature library's class KeyProviderException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class KeyProviderException extends IXSILException {

  public KeyProviderException(String key) {
    super(key);
  }

  public KeyProviderException(String key, Exception cause) {
    super(key, cause);
  }

  public KeyProviderException(String key, Object[] args) {
    super(key, args);
  }

  public KeyProviderException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
