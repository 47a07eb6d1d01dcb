package com.wm.io.comm;

/**
 * The parameters a link is opened or served with (end point, security context, arguments).
 */
public interface ILinkParameters
{
}
