/*
 * Localized IOException for redirection errors: a bundle class, label and source build the
 * message, optionally with one or several parameters. Only the six-argument constructor also
 * records the URL, cookie list and request header; the other constructors leave them null.
 */
package com.wm.net;

import com.wm.util.LocalizedIOException;

import java.net.URL;
import java.util.Vector;

/**
*	An extension to LocalizedIOException for redirection errors.
*/
public class RedirectException extends LocalizedIOException
{
	/**
	 * Package-private with no accessors here, so only com.wm.net code can read these values.
	 */
	URL url;
	Vector cookies;
	HttpHeader requestHeader;
	
	public RedirectException( java.lang.Class _bundle, String _label, String _source )
	{
		super(_bundle, _label, _source);
	}

	public RedirectException( java.lang.Class _bundle, String _label, String _source, String _p1 )
	{
		super(_bundle, _label, _source, _p1);
	}

	public RedirectException( java.lang.Class _bundle, String _label, String _source, URL _url, Vector _cookies, HttpHeader _requestHeader)
	{
		super(_bundle, _label, _source);
		url = _url;
		cookies = _cookies;
		requestHeader = _requestHeader;
	}

	public RedirectException( java.lang.Class _bundle, String _label, String _source, Object[] _params )
	{
		super(_bundle, _label, _source, _params);
	}
}
