package com.wm.soap.coder;

import com.wm.lang.xml.ElementNode;

/**
 * @exclude
 */
class BogusDecoder extends StyleDecoder {

	//
	//  Application interface methods.

	BogusDecoder (Context context, EncodingRegistry registry)
	{
		super(context, registry);
	}

	void characters (String text)
	{
		// null operation

	}

	void endDecoding ()
	{
		// null operation

	}

	void endElement ()
	{
		// null operation

	}

	void startDecoding ()
	{
		// null operation

	}

	void startElement (ElementNode node)
	{
		// null operation

	}
}
