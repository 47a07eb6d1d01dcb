package com.wm.util.comm;

import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.ISecurityContext;

import java.util.Properties;

/**
 * The end point ("host:port", or "port" for a link server), security context and arguments a link
 * is opened with. The arguments are the caller's own Properties object, so what a link writes into
 * it (such as the server version) can be read back by the caller.
 */
public class LinkParameters implements ILinkParameters
{
  private String url;
  private ISecurityContext secCtx;
  private Properties args;

  public LinkParameters(String url)
  {
    this(url, null, null);
  }

  /**
   * A null args starts an empty argument list.
   */
  public LinkParameters(String url, ISecurityContext secCtx, Properties args)
  {
    this.url = url;
    this.secCtx = secCtx;
    this.args = args != null ? args : new Properties();
  }

  public String getURL()
  {
    return url;
  }

  public ISecurityContext getSecurityContext()
  {
    return secCtx;
  }

  public Properties getArgs()
  {
    return args;
  }

  /**
   * The argument's value as a string, or def when it is not set.
   */
  public String getArg(String key, String def)
  {
    Object value = args.get(key);
    return value != null ? value.toString() : def;
  }

  public String toString()
  {
    return url;
  }
}
