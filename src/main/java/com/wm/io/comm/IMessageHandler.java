package com.wm.io.comm;

/**
 * Takes the messages of a link that no caller waits for.
 */
public interface IMessageHandler
{
  public void handleMessage(ILink link, IMessage msg);
}
