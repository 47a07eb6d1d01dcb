package com.solrator.toolkit.xencrypt.exceptions;

import iaik.ixsil.exceptions.IXSILException;

/**
 * Base of the errors of references to encrypted data and keys. The message is the key followed by
 * the arguments (see IXSILException).
 */
public class ReferenceException extends IXSILException {

  public ReferenceException(String key) {
    super(key);
  }

  public ReferenceException(String key, Object[] args) {
    super(key, args);
  }

  public ReferenceException(String key, Exception cause) {
    super(key, cause);
  }
}
