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
   * s is a key into UIDExceptionBundle and extra fills its argument. The bundle class is loaded
   * once and cached.
   */
  public UIDException(String s, String extra)
  {
    super(uidExceptionBundleClass != null ? uidExceptionBundleClass:(uidExceptionBundleClass = loadClass("com.wm.lang.ns.resources.UIDExceptionBundle")), s, "", extra);
  }

  static Class uidExceptionBundleClass;

  /**
   * A missing bundle class surfaces as NoClassDefFoundError.
   */
  static Class loadClass(String className)
  {
      try
      {
          return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }

}
