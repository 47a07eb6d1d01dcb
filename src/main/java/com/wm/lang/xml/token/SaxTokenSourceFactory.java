package com.wm.lang.xml.token;

import com.wm.lang.xml.token.resources.TokenExceptionBundle;

import java.io.Reader;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;

/**
* Creates SaxTokenSource using given parser.
*/
public abstract class SaxTokenSourceFactory implements TokenSourceFactory
{

	static final String NO_HTML = "Can't configure SAX for HTML";


	// ___________________________________________________________
	// Methods
	// ___________________________________________________________

	/**
	* Returns the SAX parser to use, or null to fall back to WMTokenSourceFactory.
	*/
	public abstract Parser getParser();

	public TokenSource create(
        TokenProcessor		tokenProcessor,
		Reader				reader,
        boolean             expandDTD,
		int					syntax,
		boolean				loadOnDemand)
		throws TokenException
	{
		// only XML syntax is supported
		if (syntax != 1) {
			// Only syntax 1, XML, is accepted. Any other value fails before a parser is requested.
			throw new TokenException(
				TokenExceptionBundle.class,
				TokenExceptionBundle.NO_HTML, "");
		}

		Parser parser = getParser();
		// A null parser falls back to the WmXml source, with the same arguments passed through.
		if (parser != null) {
			return new SaxTokenSource(tokenProcessor, new InputSource(reader), parser);
		}

		// Use WmXml parser
		return new WMTokenSourceFactory().create(tokenProcessor, reader,
            expandDTD, syntax, loadOnDemand);
	}

}
