package com.wm.io.comm;

import com.wm.data.IData;

import java.util.Properties;

/**
 * One communication link to a remote end point: sends commands and hands back the messages that
 * arrive, and tells its listener when it goes down or comes back.
 */
public interface ILink
{
  /**
   * Sends cmd with its data under the message id.
   */
  public void send(String id, String cmd, Properties props, IData data) throws CommException;

  /**
   * The next message that arrived. With poll set, returns null at once when none is waiting;
   * otherwise waits for one.
   */
  public IMessage receive(boolean poll) throws CommException;

  public void disconnect();

  public ILinkParameters getLinkInfo();

  public void setLinkListener(ILinkListener listener);
}
