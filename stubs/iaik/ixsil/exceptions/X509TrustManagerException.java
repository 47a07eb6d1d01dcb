/* Replacement for the XML-signature library's class X509TrustManagerException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class X509TrustManagerException extends IXSILException {

  public X509TrustManagerException(String key) {
    super(key);
  }

  public X509TrustManagerException(String key, Exception cause) {
    super(key, cause);
  }

  public X509TrustManagerException(String key, Object[] args) {
    super(key, args);
  }

  public X509TrustManagerException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
