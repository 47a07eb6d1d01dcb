package com.solrator.toolkit.xencrypt.exceptions;

import iaik.ixsil.exceptions.IXSILException;

/**
 * An xenc:EncryptionMethod could not be read. The message is the key followed by the arguments
 * (see IXSILException).
 */
public class EncryptionMethodException extends IXSILException {

  public EncryptionMethodException(String key) {
    super(key);
  }

  public EncryptionMethodException(String key, Exception cause) {
    super(key, cause);
  }
}
