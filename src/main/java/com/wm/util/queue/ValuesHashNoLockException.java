/*
 * No-lock subtype of ValuesHashException, thrown by RDBMTValuesHash when put, update or remove
 * hits an entry that is not in a locking mode. Its constructors mirror those of its parent.
 */
package com.wm.util.queue;

public class ValuesHashNoLockException extends ValuesHashException
{
  /**
   * This field hides the parent's ex field, which stays null here because the parent's String
   * constructor is used.
   */
  Exception ex;

  //--------------------------------------------------------------------------------
  public ValuesHashNoLockException(Class b, String k, String s) {
    super(b, k, s);
  }

  //--------------------------------------------------------------------------------
  public ValuesHashNoLockException(Class b, String k, String s, String r) {
    super(b, k, s, r);
  }

  //--------------------------------------------------------------------------------
  public ValuesHashNoLockException(Class b, String k, String s, Object[] objs) {
    super(b, k, s, objs);
  }

  //--------------------------------------------------------------------------------
  public ValuesHashNoLockException(Exception e) {
    // Routed through the parent's String constructor, so only this class's own ex field holds the
    // cause, and getTrappedException() below returns it.
    super(e.toString());
    ex = e;
  }

  //--------------------------------------------------------------------------------
  public ValuesHashNoLockException(String msg) {
    super(msg);
  }

  //--------------------------------------------------------------------------------
  public Exception getTrappedException() {
    return ex;
  }

}
