package com.wm.io.comm;

/**
 * Told when a link goes down, fails, or comes back.
 */
public interface ILinkListener
{
  public void linkDown();

  public void linkError(CommException e);

  public void linkReconnect();
}
