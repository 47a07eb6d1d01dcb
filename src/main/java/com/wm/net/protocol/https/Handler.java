/*
 * Blocks the https scheme: opening any URL through this handler always throws a NetException keyed
 * ILLEGAL_USE_WEBM_HTTPS, whose text takes no argument.
 */
package com.wm.net.protocol.https;

import com.wm.net.NetException;
import com.wm.net.resources.NetExceptionBundle;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

	public URLConnection openConnection(URL u) throws IOException {
		throw(
				new NetException(
					NetExceptionBundle.class,
					NetExceptionBundle.ILLEGAL_USE_WEBM_HTTPS,
					""));
	}
}
