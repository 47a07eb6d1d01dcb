package com.wm.net;

/**
 * Listener asked for credentials when a server or proxy answers 401 or 407.
 * Set for all connections with HttpURLConnection.setAuthListener.
 */
public interface HttpAuthListener
{
	/**
	 * @param challenge the authenticate header of the response
	 * @return the value to send back in the authorization header,
	 *         or null to give up
	 */
	String getHttpAuth(String challenge);
}
