package com.wm.lang.xml.token;

import java.io.Reader;

/**
 * Creates the tree's own WMTokenSource, which reads XML and HTML.
 */
public class WMTokenSourceFactory implements TokenSourceFactory
{
	public WMTokenSourceFactory()
	{
	}

	public TokenSource create(
		TokenProcessor		tokenProcessor,
		Reader				reader,
		boolean				expandDTD,
		int					syntax,
		boolean				loadOnDemand)
		throws TokenException
	{
		return new WMTokenSource(tokenProcessor, reader, expandDTD, syntax, loadOnDemand);
	}
}
