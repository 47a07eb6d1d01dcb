package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;
import com.wm.lang.xml.token.WMTokenSource;
import com.wm.lang.xml.token.resources.TokenExceptionBundle;
import com.wm.util.List;

import java.io.IOException;

/**
 * Buffers tokens until it can decide whether the document is XML or HTML,
 * then hands the buffered tokens to the matching tree builder.
 */
class UndecidedTreeBuilder extends DocumentTreeBuilder
{
	/**
	 * Every token seen so far, cloned, so the chosen builder can be given the whole sequence once
	 * the type is known.
	 */
	List tokens;

	UndecidedTreeBuilder (Document docnode) {
		super (docnode);
		tokens = new List ();
	}
	/**
	 * Input ended before any deciding token, so the buffered tokens are treated as HTML.
	 */
	void completeDocumentTree () throws TokenException {
		try {
			switchTreeBuilder(new HTMLTreeBuilder (this), false);
		} catch (java.io.IOException e) {
		}
	}
	public void processNextToken (Token token) throws IOException, TokenException {
		// Buffered before the switch so that the deciding token itself is replayed too.
		tokens.addElement(token.getClone());
		switch(token.type) {
			// Text and comments appear in both XML and HTML, so they decide nothing.
			case 1 :	// character content
			case 200 :	// comment
				break;	// keep looking
			case 102 :	// attribute list declaration
			case 201 :	// element declaration
			case 202 :
			case 205 :
				switchTreeBuilder(new XMLTreeBuilder (this), true);
				break;
			case 204 :	// processing instruction
				// Names are compared by reference; only an xml declaration selects XML, and any
				// other processing instruction keeps buffering.
				if (token.localName == Document.xmlName || token.localName == Document.XMLName)
					// xml declaration; switch to source and process its clone tokens
					switchTreeBuilder(new XMLTreeBuilder (this), true);
				break;
			default:	// assume HTML document; switch to source and process its clone tokens
				switchTreeBuilder(new HTMLTreeBuilder (this), false);
				break;
		}
	}
	void switchTreeBuilder (DocumentTreeBuilder treeBuilder, boolean isXml) throws IOException, TokenException {
		WMTokenSource tokenSource = null;
		int tokenCount = tokens.size();
		int advance = 0;
		// Only a WMTokenSource can be told the document type; any other source supports XML only,
		// so HTML fails here.
		if (treeBuilder.getTokenSource() instanceof WMTokenSource) {
			tokenSource = (WMTokenSource)treeBuilder.getTokenSource();
			tokenSource.isXml(isXml);
		}
		else if (!isXml) {
			throw new TokenException(TokenExceptionBundle.class, TokenExceptionBundle.HTML_USE_3RD_PARTY_XML_PARSER, "");
		}
		// The root must point to the new builder before the replay so that later tokens reach it.
		root.setTreeBuilder(treeBuilder);
		for (; advance < tokenCount; advance++)
			treeBuilder .processNextToken((Token)tokens.elementAt(advance));
		if (!isXml) {				// if HTML, there's a chance that the root is incomplete.
			try {					// if the previous tokens were all incomplete elements, we're now final
				root.completeLoad();
			} catch (WMDocumentException x) {
				throw new TokenException(x.getMessage());
			}
		} // XML sets this later in the processing by itself
	}
}
