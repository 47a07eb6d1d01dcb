/*
 * Contract for a handler that accepts an auth header and needs keep-alive.
 */
package com.wm.net;

public interface AuthenticationHandler  extends HttpAuthListener
{
	boolean canProcess(String authHdr);
	boolean needKeepAlive();

}
