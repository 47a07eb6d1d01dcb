package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.util.QName;

/** QNameCoder is an ISimpleTypeCoder that translates
 * QNames (Namespace and NCName)
 *
 */
public class QNameCoder extends BaseTypeCoder implements ISimpleTypeCoder
{

   /**
    * Decode a string to a QName.  In this case, the data will be
    * a string of the format namespace:NCName.
    * @param data
    * @return the decoded data
    */
   public Object decode(String data) {
      // Null data throws NullPointerException here.
      data = data.trim();
      QName qname;
      // The split is at the last colon only, so "a:b:c" gives namespace "a:b" and NCName "c". A
      // sole leading colon, or no colon, gives an empty namespace.
      int colon = data.lastIndexOf(":");
      if (colon > 0) {
         qname = QName.create(data.substring(0,colon),data.substring(colon+1));

      }
      else if (colon == 0) {
         qname = QName.create("",data.substring(colon+1));
      }
      else {
         qname = QName.create("",data);
      }
      return qname;
   }

   /**
    * @param data is a QName
    * @return the encoded QName as a set of String literals like this:
    * namespace:NCName
    */
   public String encode(Object data) {
      if (data instanceof QName) {
         QName qname = (QName)data;
         // A colon is always written, even for an empty namespace. "" with "alone" encodes to
         // ":alone", which decode maps back through the leading-colon branch. Since decode splits
         // at the last colon, the pair round-trips whenever the NCName holds no colon.
         return (qname.getNamespace() + ":" + qname.getNCName());

      }
      else if (data instanceof String) {
         return (String)data;
      }
      else {
         // Null data throws NullPointerException here.
         return data.toString();
      }
   }

   /**
    * Return the corresponding class type expected by encode and returned by decode.  
    * @return the java class type com.wm.util.QName
    */
   public Class getJavaClass() {
      return QName.class;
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

   /**
    * Consecutive array entries form namespace and NCName pairs. The loop bound skips an odd
    * trailing entry.
    */
   public static void main(String args[]) {
      QNameCoder qc = new QNameCoder();
      String t[] = { "a", "b", "xxx","yyy", "", "alone", "now is the time", "for all good men" };
      for (int i=0; i < t.length-1; i+=2) {
         try {
            QName q = QName.create(t[i],t[i+1]);
            String en = qc.encode(q);
            QName d = (QName)qc.decode(en);
            String equals;
            if (d.equals(q)) { equals = "\t(yes, equals)"; }
            else { equals = "\t(NOT EQUALS!)"; }
            System.out.println(t[i] + ":" + t[i+1] + "\t encodes to:   " + en + "\t and dencodes to:  " + d.toString() + equals );
         }
         catch(Exception e) { e.printStackTrace(); }
      }
   }

}
