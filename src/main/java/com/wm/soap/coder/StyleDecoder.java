/*
 * Abstract base for decoders that receive parsing callbacks for the start of decoding, characters,
 * element starts and ends, and the end of decoding, keeping the EncodingRegistry for subclasses.
 */
package com.wm.soap.coder;

import com.wm.lang.xml.ElementNode;

abstract class StyleDecoder extends Stylist 
{
  protected EncodingRegistry _er;

  StyleDecoder(Context context, EncodingRegistry er)
  {
    super(context);
    _er = er;
  }
  
  abstract void startDecoding();
  
  abstract void characters(String value);

  abstract void startElement(ElementNode elementNode);

  abstract void endElement();

  abstract void endDecoding();
}
