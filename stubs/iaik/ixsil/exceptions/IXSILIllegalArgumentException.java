/* Replacement for the XML-signature library's class IXSILIllegalArgumentException: thrown for an
   argument that is null or out of range; message key and arguments as IXSILException. */
package iaik.ixsil.exceptions;

public class IXSILIllegalArgumentException extends IXSILRuntimeException {

  public IXSILIllegalArgumentException(String key) {
    super(key);
  }

  public IXSILIllegalArgumentException(String key, Object[] args) {
    super(key, args);
  }
}
