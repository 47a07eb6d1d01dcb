package com.solrator.toolkit.xencrypt.exceptions;

import iaik.ixsil.exceptions.IXSILException;

/**
 * An encryption algorithm is unknown or failed. The message is the key followed by the arguments
 * (see IXSILException).
 */
public class EncryptionAlgorithmException extends IXSILException {

  public EncryptionAlgorithmException(String key) {
    super(key);
  }

  public EncryptionAlgorithmException(String key, Object[] args) {
    super(key, args);
  }

  public EncryptionAlgorithmException(String key, Exception cause) {
    super(key, cause);
  }
}
