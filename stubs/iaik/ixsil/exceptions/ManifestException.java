/* Replacement for the XML-signature library's class ManifestException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class ManifestException extends IXSILException {

  public ManifestException(String key) {
    super(key);
  }

  public ManifestException(String key, Exception cause) {
    super(key, cause);
  }

  public ManifestException(String key, Object[] args) {
    super(key, args);
  }

  public ManifestException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
