/*
 * Checked exception for the SOAP coder. Its constructors pass a resource bundle class, a message
 * key and a sub-identifier, optionally with one or several substitution values, or else a plain
 * message, straight to LocalizedException.
 */
package com.wm.soap.coder;

import com.wm.util.LocalizedException;

public class SoapCoderException extends LocalizedException
{

  /**
   *  This mimics the constructors of exception
   * */
  public SoapCoderException()
  {
    super();
  }

  public   SoapCoderException(Class bundleClass, String bundleKey, String subId)
  {
    super(bundleClass,bundleKey,subId);

  }

  public SoapCoderException(Class bundleClass, String bundleKey, String subId, String additionalSub)
  {
    super(bundleClass,bundleKey,subId,additionalSub);
  }


  public SoapCoderException(Class bundleClass, String bundleKey, String subId, Object[] objs)
  {
    super(bundleClass,bundleKey,subId,objs);
  }

  public SoapCoderException(String of)
  {
    super(of);
  }

}
