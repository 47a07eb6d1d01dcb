/*
 * Hands out one shared factory that opens a new HTTPLink for each set of link parameters and keeps
 * a table of command handlers; it starts no link server.
 */
package com.wm.driver.comm.b2b.http;

import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkFactory;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.ILinkServer;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.comm.LinkParameters;

import java.util.Hashtable;

/**
 * Link Factory
 */

public class HTTPLinkFactory implements ILinkFactory
{
  /**
   * registerCommand edits this table and getRegisteredHandlers returns the same table, so each
   * sees the other's changes.
   */
  protected Hashtable handlers = new Hashtable(20);

  private HTTPLinkFactory()
  { 
  }

  /**
   * Built when the class loads, so create always returns this instance.
   */
  private static HTTPLinkFactory instance = new HTTPLinkFactory();

  public static HTTPLinkFactory create()
  {
    return instance;
  } 

  public String getDescription()
  {
    return null;
  }

  public Hashtable getRegisteredHandlers()
  {
    return handlers;
  }

  public String[][] getSupportedParameters()
  {
    return null;
  }

  public ILink openLink(ILinkParameters url) throws CommException
  {
    // Throws ClassCastException unless url is a LinkParameters.
    return new HTTPLink( (LinkParameters)url);
  }

  public void registerCommand(String cmd, IMessageHandler handler)
  {
    // A null handler removes cmd instead, since Hashtable rejects null values.
    if (handler != null) {
      handlers.put(cmd,handler);
    } else {
      handlers.remove(cmd);
    }
  }

  public ILinkServer startLinkServer(ILinkParameters params) throws CommException 
  {
    // no server implementation for this protocol
    return null;
  }
}
