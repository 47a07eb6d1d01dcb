package com.wm.soap.coder;

/**
 * An attribute of an encoded element that the decoder acts on (xsi:type, xsi:nil, href, id,
 * SOAP-ENC:arrayType, position, offset, root): its kind and its text.
 */
class WireMetaTag
{
  int tag;
  String value;

  WireMetaTag(int tag, String value)
  {
    this.tag = tag;
    this.value = value;
  }
}
