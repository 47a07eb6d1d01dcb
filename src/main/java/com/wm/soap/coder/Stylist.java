package com.wm.soap.coder;

/**
 * Base of the style encoders and decoders: each works within the context of one message.
 */
abstract class Stylist
{
  protected Context _context;

  Stylist(Context context)
  {
    _context = context;
  }
}
