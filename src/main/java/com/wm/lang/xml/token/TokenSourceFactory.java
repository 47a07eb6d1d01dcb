package com.wm.lang.xml.token;

import java.io.Reader;

/**
 * Builds the TokenSource a Document reads its tokens from.
 */
public interface TokenSourceFactory
{
	/**
	 * @param syntax 0 = undecided, 1 = XML, 2 = HTML
	 */
	public TokenSource create(
		TokenProcessor		tokenProcessor,
		Reader				reader,
		boolean				expandDTD,
		int					syntax,
		boolean				loadOnDemand)
		throws TokenException;
}
