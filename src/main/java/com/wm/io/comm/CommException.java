package com.wm.io.comm;

/**
 * A failure of a communication link or of a message sent over one. An exception raised below the
 * link is kept as the wrapped exception.
 */
public class CommException extends Exception
{
  private Throwable wrapped;

  public CommException(String msg)
  {
    super(msg);
  }

  /**
   * The message is the wrapped exception's toString().
   */
  public CommException(Throwable t)
  {
    super(t != null ? t.toString() : null, t);
    wrapped = t;
  }

  /**
   * The exception this one wraps, or null.
   */
  public Throwable getWrappedException()
  {
    return wrapped;
  }
}
