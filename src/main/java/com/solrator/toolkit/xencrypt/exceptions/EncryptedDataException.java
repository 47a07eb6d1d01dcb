package com.solrator.toolkit.xencrypt.exceptions;

/**
 * An xenc:EncryptedData could not be built, parsed, encrypted or decrypted.
 */
public class EncryptedDataException extends EncryptionHandlerException {

  public EncryptedDataException(String key) {
    super(key);
  }

  public EncryptedDataException(String key, Object[] args) {
    super(key, args);
  }

  public EncryptedDataException(String key, Exception cause) {
    super(key, cause);
  }
}
