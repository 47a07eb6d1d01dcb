/* Replacement for the XML-signature library's class DOMUtilsException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class DOMUtilsException extends IXSILException {

  public DOMUtilsException(String key) {
    super(key);
  }

  public DOMUtilsException(String key, Exception cause) {
    super(key, cause);
  }

  public DOMUtilsException(String key, Object[] args) {
    super(key, args);
  }

  public DOMUtilsException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
