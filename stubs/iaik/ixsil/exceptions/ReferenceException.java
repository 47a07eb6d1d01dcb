/* Replacement for the XML-signature library's class ReferenceException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class ReferenceException extends IXSILException {

  public ReferenceException(String key) {
    super(key);
  }

  public ReferenceException(String key, Exception cause) {
    super(key, cause);
  }

  public ReferenceException(String key, Object[] args) {
    super(key, args);
  }

  public ReferenceException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
