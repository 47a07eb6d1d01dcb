/* Replacement for the XML-signature library's class XPathUtilsException: a checked exception with message key,
   arguments and cause (see IXSILException). */
package iaik.ixsil.exceptions;

public class XPathUtilsException extends IXSILException {

  public XPathUtilsException(String key) {
    super(key);
  }

  public XPathUtilsException(String key, Exception cause) {
    super(key, cause);
  }

  public XPathUtilsException(String key, Object[] args) {
    super(key, args);
  }

  public XPathUtilsException(String key, Object[] args, Exception cause) {
    super(key, args, cause);
  }
}
