/*
 * Checked error built from a message key, with or without the exception that caused it.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/**
 * An xenc:EncryptedKeyReference has no usable URI.
 */
public class EncryptedKeyReferenceException extends ReferenceException {

  public EncryptedKeyReferenceException(String key) {
    super(key);
  }

  public EncryptedKeyReferenceException(String key, Exception cause) {
    super(key, cause);
  }
}
