package com.solrator.toolkit.xencrypt.exceptions;

/**
 * The decryptor could not take a user or put the decrypted content back.
 */
public class DecryptorException extends EncryptionHandlerException {

  public DecryptorException(String key) {
    super(key);
  }

  public DecryptorException(String key, Exception cause) {
    super(key, cause);
  }
}
