package com.wm.io.comm;

/**
 * Accepts links from remote end points.
 */
public interface ILinkServer
{
  /**
   * Waits up to timeout ms (0: no limit) for the next link.
   */
  public ILink accept(long timeout) throws CommException;

  public void close();
}
