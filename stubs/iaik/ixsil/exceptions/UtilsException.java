/* Replacement for the XML-signature library's class UtilsException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class UtilsException extends IXSILException {

  public UtilsException(String key) {
    super(key);
  }

  public UtilsException(String key, Exception cause) {
    super(key, cause);
  }

  public UtilsException(String key, Object[] args) {
    super(key, args);
  }

  public UtilsException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
