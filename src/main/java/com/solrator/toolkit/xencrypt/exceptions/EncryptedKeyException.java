package com.solrator.toolkit.xencrypt.exceptions;

/**
 * An xenc:EncryptedKey could not be built, parsed or unwrapped.
 */
public class EncryptedKeyException extends EncryptionHandlerException {

  public EncryptedKeyException(String key) {
    super(key);
  }

  public EncryptedKeyException(String key, Object[] args) {
    super(key, args);
  }

  public EncryptedKeyException(String key, Exception cause) {
    super(key, cause);
  }
}
