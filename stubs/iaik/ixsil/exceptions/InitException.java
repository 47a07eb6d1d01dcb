/* Replacement for the XML-signature library's class InitException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class InitException extends IXSILException {

  public InitException(String key) {
    super(key);
  }

  public InitException(String key, Exception cause) {
    super(key, cause);
  }

  public InitException(String key, Object[] args) {
    super(key, args);
  }

  public InitException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
