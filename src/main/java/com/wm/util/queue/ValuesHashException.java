/*
 * Error type of the store layer. It is built either from a resource bundle class and key through
 * LocalizedException, or by wrapping another exception or message. A wrapped exception is kept for
 * getTrappedException(). The stale-data flag starts false and can only be switched on.
 */
package com.wm.util.queue;

import com.wm.util.LocalizedException;

//--------------------------------------------------------------------------------
public class ValuesHashException extends LocalizedException
{
  boolean gStale;
  /**
   * Set only by the Exception constructor; every other constructor leaves it null.
   */
  Exception ex;

  //--------------------------------------------------------------------------------
  public ValuesHashException(Class b, String k, String s) {
    super(b, k, s);
  }

  //--------------------------------------------------------------------------------
  public ValuesHashException(Class b, String k, String s, String r) {
    super(b, k, s, r);
  }

  //--------------------------------------------------------------------------------
  public ValuesHashException(Class b, String k, String s, Object[] objs) {
    super(b, k, s, objs);
  }

  //--------------------------------------------------------------------------------
  public ValuesHashException(Exception e) {
    // The message is the wrapped exception's toString(), so its class name and message both
    // appear.
    super(e.toString());
    ex = e;
    gStale = false;
  }

  //--------------------------------------------------------------------------------
  public ValuesHashException(String msg) {
    super(msg);
    gStale = false;
  }

  //--------------------------------------------------------------------------------
  public Exception getTrappedException() {
    return ex;
  }

  //--------------------------------------------------------------------------------
  public boolean isStaleData() {
    return gStale;
  }

  //--------------------------------------------------------------------------------
  public void setStaleData() {
    gStale = true;
  }
}
