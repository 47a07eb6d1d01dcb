/* Replacement for the XML-signature library's class URIException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class URIException extends IXSILException {

  public URIException(String key) {
    super(key);
  }

  public URIException(String key, Exception cause) {
    super(key, cause);
  }

  public URIException(String key, Object[] args) {
    super(key, args);
  }

  public URIException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
