package com.wm.soap.encoding;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.IComplexTypeCoder;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The HashtableCoder converts a Java Hashtable into an IData
 * object.<br> This Hashtable is converted to an IData with the same keys.
 *
 */
public class HashtableCoder extends BaseTypeCoder implements IComplexTypeCoder
{
   public static final String IDATA_ITEM_KEY="item";

   /** Break up a hashtable with nested objects into an IData object
    * @param data the Hashtable containing the objects to break up
    * @return the container's contents in IData format
    */
   public IData breakup(Object data) {

      // Data that is not a Hashtable throws ClassCastException.
      Hashtable hash = (Hashtable) data;
      IData idata = IDataFactory.create();
      IDataCursor idc = idata.getCursor();
      // The cursor is placed at the end, so each insertAfter appends. Entries follow the
      // Hashtable's key enumeration order, which is not insertion order.
      idc.last();
      Enumeration keys = hash.keys();

      while (keys.hasMoreElements()) {
         // Every key must be a String, otherwise ClassCastException is thrown part way through.
         String key = (String)keys.nextElement();
         Object val = hash.get(key);
         idc.insertAfter(key, val);
      }

      return idata;
   }

   /**
    * Creates a Hashtable holding the keys and values of the given IData.
    *
    * @param children IData object that contains children for container
    * @return the new container
    */
   public Object createContainer(IData children) {
      // A Hashtable rejects null keys and values, so an IData entry with a null value throws
      // NullPointerException. For a repeated key, only the last value is kept.
      Hashtable hash = new Hashtable();
      IDataCursor cursor = children.getCursor();
      while (cursor.next()) {
         hash.put(cursor.getKey(), cursor.getValue());
      }
      return hash;
   }

   /**
    *
    * @return corresponding Class type expected by encode and returned by decode
    */
   public Class getJavaClass() {
      return Hashtable.class;
   }

   /**
    * Returns true as <code>HashtableCoder</code> handles complex types (vector,
    * hashtable)
    *
    * <br>Either isSimpleTypeCoder or isComplexTypeCoder should return
    * true, not both.
    *
    * @return true since <code>HashtableCoder</code> can handle complex
    * types
    */
   public boolean isComplexTypeCoder() { return true;}

   /**
    * Returns false as <code>HashtableCoder</code> does not handle simple
    * types.
    * <br>Either isSimpleTypeCoder or isComplexTypeCoder should return
    * true, not both.
    *
    * @return false since the type coder does not handle simple types
    */
   public boolean isSimpleTypeCoder() { return false; }

   public static void main(String args[]) {
      HashtableCoder hc = new HashtableCoder();
      Hashtable v = new Hashtable();
      v.put("foo", "bar");
      v.put("now is the time", "for all good men");
      v.put("onetwentythree", new Integer(123));
      System.out.println("Starting with " + v.toString());
      com.wm.data.IData i = hc.breakup(v);
      System.out.println("breakup to " + i.toString());
      Hashtable v2 = (Hashtable)hc.createContainer(i);
      System.out.println("Ending with " + v2.toString());
   }

}
