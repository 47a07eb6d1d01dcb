package com.solrator.toolkit.xencrypt.exceptions;

import iaik.ixsil.exceptions.IXSILException;

/**
 * A reference could not be resolved, or no key for the data could be found. The message is the
 * key followed by the arguments (see IXSILException).
 */
public class ReferenceResolverException extends IXSILException {

  public ReferenceResolverException(String key) {
    super(key);
  }

  public ReferenceResolverException(String key, Exception cause) {
    super(key, cause);
  }
}
