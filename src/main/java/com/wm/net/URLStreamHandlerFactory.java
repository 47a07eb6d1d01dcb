package com.wm.net;

import java.net.URLStreamHandler;

/**
 * Factory installed with URL.setURLStreamHandlerFactory when
 * watt.net.useURLFactory is true, in place of adding com.wm.net.protocol
 * to java.protocol.handler.pkgs: it gives the same handlers,
 * com.wm.net.protocol.&lt;protocol&gt;.Handler where one exists, and
 * leaves every other protocol to the JDK.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory
{
	static final String PROTOCOL_PACKAGE = "com.wm.net.protocol";

	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		try {
			Class c = Class.forName(PROTOCOL_PACKAGE + "." + protocol.toLowerCase() + ".Handler");
			return (URLStreamHandler) c.newInstance();
		}
		catch (Exception e) {
			return null;
		}
	}
}
