package com.wm.net;

/* Factory that creates AuthenticationHandler implementations.
 * 
 */

public interface AuthenticationHandlerFactory
{
	String getName();
	/**
	 * HttpAuthManager keeps factories ordered by this weight, highest first.
	 */
	int getWeight();
	AuthenticationHandler create();
	boolean canProcess(String authHdr);

}
