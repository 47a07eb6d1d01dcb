package com.solrator.toolkit.xencrypt.exceptions;

/**
 * An xenc:DataReference has no usable URI.
 */
public class DataReferenceException extends ReferenceException {

  public DataReferenceException(String key) {
    super(key);
  }

  public DataReferenceException(String key, Object[] args) {
    super(key, args);
  }
}
