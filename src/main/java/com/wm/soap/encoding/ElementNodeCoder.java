package com.wm.soap.encoding;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.util.xform.StringDT;

/**
 * The ElementNodeCoder class parses XML text into an ElementNode
 * and encodes ElementNodes as HTML-encoded markup.
 * 
 */
public class ElementNodeCoder extends BaseTypeCoder implements ISimpleTypeCoder
{
   /**
    * Decodes a string value to an object by parsing it as XML and
    * returning its first element.
    * 
    * @param data the string to decode
    * @return the first element of the parsed document, or null if parsing fails
    */
   public Object decode(String data) {
      Document doc;
      try {
         // Any exception thrown while parsing is swallowed, so malformed input yields null, not an
         // error.
         doc = new Document(data, null, "UTF8", false, true);
         return doc.getFirstElement();
      }
      catch (Exception e) {
         return null;
      }
   }

   /**
    * Encoode an object sent over Soap.
    * 
    * @param data the object to encode
    * @return string that corresponds to the object data
    */
   public String encode(Object data) {
      StringBuffer sb = new StringBuffer();
      // Data that is not an ElementNode, including null, leaves the buffer empty and nothing is
      // thrown.
      if (data instanceof ElementNode) {
         ElementNode doc = (ElementNode)data;
         try {
            doc.appendGeneratedMarkup(sb);
         } 
         catch (Exception e) {
            // Markup appended before the failure stays in the buffer, followed by the literal
            // "Error".
            sb.append("Error");
         }
      }
      // The markup is escaped, so it is carried as character data rather than as nested elements.
      return StringDT.HTMLEncode(sb.toString());
   }

   /**
    * Return the corresponding class type expected by encode and returned
    * by decode.
    * @return the java class type
    */
   public Class getJavaClass() {
      return String.class;
   }

   /**
    * True if coders is able te encode and decode complex types.
    * <p>
    * Either isSimpleTypeCoder or isComplexTypeCoder should return
    * true, not both.
    * @return true if the coder can handle complex types
    */
   public boolean isComplexTypeCoder() {
      return false;
   }

   /**
    * True if the coder can handle simple types.
    * <p>
    * Either isSimpleTypeCoder or isComplexTypeCoder should return
    * true, not both.
    * @return true if the coder can handle simple types.
    */
   public boolean isSimpleTypeCoder() {
      return true;
   }
}
