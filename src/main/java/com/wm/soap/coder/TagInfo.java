package com.wm.soap.coder;

import com.wm.util.Name;

/**
 * An open tag of the encoder, with the namespace whose declaration it carries (null for none).
 */
class TagInfo
{
  String tag;
  Name declaredNamespace;

  TagInfo(String tag)
  {
    this.tag = tag;
  }
}
