package com.solrator.toolkit.xencrypt.exceptions;

import iaik.ixsil.exceptions.IXSILRuntimeException;

/**
 * Unchecked error where a method declares none (message as IXSILRuntimeException).
 */
public class XMLERuntimeException extends IXSILRuntimeException {

  public XMLERuntimeException(String key) {
    super(key);
  }
}
