package com.wm.io.comm;

import com.wm.data.IData;

/**
 * A message received over a link: its command and data, the id a reply carries from its request,
 * and the error it reports, if any.
 */
public interface IMessage
{
  public String getCommand();

  public IData getData();

  public String getUUID();

  /**
   * Non-null when the message reports a failure.
   */
  public CommException getError();
}
