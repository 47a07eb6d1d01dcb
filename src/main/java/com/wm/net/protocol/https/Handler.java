package com.wm.net.protocol.https;

import com.wm.net.NetException;
import com.wm.net.resources.NetExceptionBundle;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

	/**
	 * Filled on first use and then reused. If two threads race, both look up the same class name.
	 */
	static Class netExceptionBundleClass;

	static Class classForName(String name) {
		try {
			return(Class.forName(name));
		} catch (ClassNotFoundException e) {
			throw(new NoClassDefFoundError(e.getMessage()));
		}
	}

	/**
	 * Always throws, so this handler never returns a connection.
	 */
	public URLConnection openConnection(URL u) throws IOException {
		throw(
				new NetException(
					(netExceptionBundleClass != null) ?
						netExceptionBundleClass :
						(netExceptionBundleClass =
							classForName("com.wm.net.resources.NetExceptionBundle")),
					NetExceptionBundle.ILLEGAL_USE_WEBM_HTTPS,
					""));
	}
}
