package com.wm.io.comm;

/**
 * Opens links of one transport, and link servers that accept them.
 */
public interface ILinkFactory
{
  public String getDescription();

  /**
   * Pairs of parameter name and description.
   */
  public String[][] getSupportedParameters();

  public ILink openLink(ILinkParameters params) throws CommException;

  /**
   * Null when the transport has no server side.
   */
  public ILinkServer startLinkServer(ILinkParameters params) throws CommException;
}
