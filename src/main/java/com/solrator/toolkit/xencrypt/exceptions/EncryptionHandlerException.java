package com.solrator.toolkit.xencrypt.exceptions;

import iaik.ixsil.exceptions.IXSILException;

/**
 * Base of the errors of the encryptor, the decryptor and the data and keys they handle. The
 * message is the key followed by the arguments (see IXSILException).
 */
public class EncryptionHandlerException extends IXSILException {

  public EncryptionHandlerException(String key) {
    super(key);
  }

  public EncryptionHandlerException(String key, Object[] args) {
    super(key, args);
  }

  public EncryptionHandlerException(String key, Exception cause) {
    super(key, cause);
  }
}
