/* Replacement for the XML-signature library's class AlgorithmException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class AlgorithmException extends IXSILException {

  public AlgorithmException(String key) {
    super(key);
  }

  public AlgorithmException(String key, Exception cause) {
    super(key, cause);
  }

  public AlgorithmException(String key, Object[] args) {
    super(key, args);
  }

  public AlgorithmException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
