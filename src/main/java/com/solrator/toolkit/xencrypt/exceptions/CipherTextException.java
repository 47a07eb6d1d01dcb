package com.solrator.toolkit.xencrypt.exceptions;

import iaik.ixsil.exceptions.IXSILException;

/**
 * A cipher text element holds no text. The message is the key followed by the arguments (see
 * IXSILException).
 */
public class CipherTextException extends IXSILException {

  public CipherTextException(String key) {
    super(key);
  }
}
