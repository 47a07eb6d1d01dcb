package com.wm.lang.ns;

import com.wm.util.LocalizedException;

/**
 * Base exception for all UID (i.e., URI/NCName) related exceptions.
 */
public class UIDException extends LocalizedException
{
  // constructors ......................................................................
  public UIDException()
  {
  }

  /**
   * Here s is the message itself. The two-argument form treats s as a key.
   */
  public UIDException(String s)
  {
    super(s);
  }

  /**
   * s is a key into UIDExceptionBundle and extra fills its argument.
   */
  public UIDException(String s, String extra)
  {
    super(com.wm.lang.ns.resources.UIDExceptionBundle.class, s, "", extra);
  }

}
