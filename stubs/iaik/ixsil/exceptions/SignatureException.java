/* Replacement for the XML-signature library's class SignatureException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class SignatureException extends IXSILException {

  public SignatureException(String key) {
    super(key);
  }

  public SignatureException(String key, Exception cause) {
    super(key, cause);
  }

  public SignatureException(String key, Object[] args) {
    super(key, args);
  }

  public SignatureException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
