package com.wm.soap.coder;

import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.Writer;

/**
 * Base for style-specific encoders that write to _writer. Each open-tag method, including
 * writeNullOpenTag, leaves the element open until writeCloseTag, so each must be paired with
 * exactly one close.
 */
abstract class StyleEncoder extends Stylist
{
  protected Writer _writer;

    StyleEncoder(Writer writer,Context context)
    {
      super(context);
      _writer = writer;
    }


 abstract void writeCloseTag() throws java.io.IOException;

 abstract void writeNullOpenTag(String accessor, Name uri,QName type,int pos)
      //internally, it opens a tag, write xsi:nil atttribute, and closes it
  throws java.io.IOException;

  abstract void writeOpenTag(String accessor, Name uri, ArrayType aType, Name id, int pos)
       //internally, it opens a tag, write xsi:type array atttribute, and closes it
  throws java.io.IOException;
  abstract void writeOpenTag(String accessor, Name uri, QName type,Name id,int pos)
    //internally, it opens a tag, write xsi:type atttribute, and closes it
   throws java.io.IOException;

  abstract void writeOpenTag(String accessor, Name uri, Name id,int pos)
    //internally, it opens a tag, write href atttribute, and closes it
    throws java.io.IOException;

  abstract void writeValue(String value)throws java.io.IOException;
}
