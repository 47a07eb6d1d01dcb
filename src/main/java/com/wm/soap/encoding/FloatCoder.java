package com.wm.soap.encoding;

import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.ISimpleTypeCoder;

/**
 *  FloatCoder is a type coder for object classes of java.lang.Float
 *  and simple type float.
 *
 */
public class FloatCoder extends BaseTypeCoder implements ISimpleTypeCoder
{

   /**
    * Decode a string to a Float. Explicitly deals with valid
    * Schema Simple types "-INF" and "INF" by returning a
    * Float with the appropriate Float.NEGATIVE_INFINITY or
    * Float.POSITIVE_INFINITY.  "NaN" maps to a Float.NaN.
    * @param data
    * @return the decoded Float
    */
   public Object decode(String data) {       
      // Trimming first lets padded input such as "    123.456   " match the special tokens and
      // parse. Null data throws NullPointerException here.
      data = data.trim();      
      // The special tokens are matched case-insensitively, so "inf", "-inf" and "nan" are accepted
      // too.
      if (data.equalsIgnoreCase("-INF")) {
         return new Float(Float.NEGATIVE_INFINITY);
      }
      else if (data.equalsIgnoreCase("INF")) {
         return new Float(Float.POSITIVE_INFINITY);      
      }      
      else if (data.equalsIgnoreCase("NaN")) {
         return new Float(Float.NaN);      
      }      
      // Any other text goes to the Float string constructor, which throws NumberFormatException
      // when it cannot parse it.
      return new Float(data);
   }

   /**
    * encode a Float - Encodes Float.NEGATIVE_INFINITY and
    * Float.POSITIVE_INFINITY to schema simple type "-INF" and
    * "INF", respectively.
    *
    * @param data object (Float) to encode
    * @return encoded object as XML
    */
   public String encode(Object data) {
      // Only the infinities need their own spelling. NaN falls through to toString, which gives
      // "NaN", the form decode accepts.
      if (data instanceof Float) {
         float f = ((Float)data).floatValue();  
         if (f == Float.POSITIVE_INFINITY) {
            return "INF";
         }      
         else if (f == Float.NEGATIVE_INFINITY) {
            return "-INF";
         }
      }
      // Data that is not a Float is written with its own toString. Null data throws
      // NullPointerException.
      return data.toString();
   }

   /**
    *
    * @return corresponding Class type expected by encode
    * and returned by decode
    */
   public Class getJavaClass() {
      return Float.class;
   }

   /**
    * Returns true if the coders can encode and decode complex types
    * (vector, hashtable)
    *
    * <br>Either isSimpleTypeCoder or isComplexTypeCoder should return
    * true, not both.
    *
    * @return false since this coder does not handle complex types
    */
   public boolean isComplexTypeCoder() {
      return false;
   }

   /**
    * Checks whether the type coder is simple or not
    *
    * <br>Either isSimpleTypeCoder or isComplexTypeCoder should return
    * true, not both.
    *
    * @return true since the type coder is a
    * simple type coder
    */
   public boolean isSimpleTypeCoder() {
      return true;
   }

   /**
    * Round-trips sample strings, including signed zeros, exponents and surrounding whitespace. A
    * failure is printed and the loop goes on.
    */
   public static void main(String args[]) {
      FloatCoder fc = new FloatCoder();
      String t[] = { "123", "234.456", "987654", "-56565", "8.765E12", "6.543e-4", "-2.11111E-8", "0", "-0", "0.000e0", "-0E-0", "INF", "-INF", "NaN", "    123.456   ", "\n789\t\n" };
      for (int i=0; i < t.length; i++) {
         try {
            Float d = (Float)fc.decode(t[i]);
            String en = fc.encode(d);
            System.out.println(t[i] + "\t decodes to:   " + d.toString() + " encodes to " + en);
         }
         catch(Exception e) { e.printStackTrace(); }
      }
   }

}
