/*
 * Unchecked counterpart of SoapCoderException built on LocalizedRuntimeException, so coder
 * failures can propagate without a throws clause, as in the record matching of SoapCoderUtil.
 */
package com.wm.soap.coder;

import com.wm.util.LocalizedException;
import com.wm.util.LocalizedRuntimeException;

/**
 * Runtime counterpart of SoapCoderException.
 */
public class SoapCoderRuntimeException extends LocalizedRuntimeException
{
  /**
   * This mimics the constructors of runtime exception
   */
  public SoapCoderRuntimeException()
  {
    super();
  }

  /**
   * Wraps an existing localized checked exception; being protected, it is reachable only from this
   * package and from subclasses.
   */
  protected SoapCoderRuntimeException(LocalizedException lex)
  {
    super(lex);
  }

  public SoapCoderRuntimeException(Class bundleClass, String bundleKey, String subId)
  {
    super(bundleClass,bundleKey,subId);
  }

  public SoapCoderRuntimeException(Class bundleClass, String bundleKey, String subId, String additionalSub)
  {
    super(bundleClass,bundleKey,subId,additionalSub);
  }

  public SoapCoderRuntimeException(Class bundleClass, String bundleKey, String subId, Object[] objs)
  {
    super(bundleClass,bundleKey,subId,objs);
  }

  public SoapCoderRuntimeException(String of)
  {
    super(of);
  }

}
