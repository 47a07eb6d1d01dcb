package com.wm.soap.encoding;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.soap.coder.BaseTypeCoder;
import com.wm.soap.coder.IComplexTypeCoder;

import java.util.Vector;

/**
 * The VectorCoder converts a Java Vector into an IData
 * object.  When breaking up this Vector, it does so in
 * such a fashion that the children of the container will
 * use "item" as their key.
 */
public class VectorCoder extends BaseTypeCoder implements com.wm.soap.coder.IComplexTypeCoder
{
   /** The key used to reference children in IData object */
   public static final String IDATA_ITEM_KEY="item";

   /** Break up a Vector into an IData object whose children
    * all use the "item" key.
    * @param data the Vector containing the objects to break up
    * @return the container's contents in IData format
    */
   public com.wm.data.IData breakup (Object data)
   {

      // Data that is not a Vector throws ClassCastException.
      Vector vec = (Vector) data;
      IData idata = IDataFactory.create();
      IDataCursor idc = idata.getCursor();

      for (int i = 0; i < vec.size(); i++) {
         // Moving to the end before each insert keeps the elements in Vector order. Every child
         // shares the key "item", so the IData holds repeated keys.
         idc.last();
         idc.insertAfter(IDATA_ITEM_KEY,vec.elementAt(i));
      }
      return idata;
   }

   /**
    * Creates a Vector holding the values of the given IData.
    *
    * @param children IData object that contains children for container
    * @return the new container
    */
   public Object createContainer (IData children) {
      IDataCursor cursor = children.getCursor();
      // Keys are ignored and every value is appended in cursor order, so breakup followed by
      // createContainer keeps the original order. 10 is only the initial capacity.
      Vector vec = new Vector(10);
      while (cursor.next()) {
         vec.addElement(cursor.getValue());
      }
      return vec;
   }

   /**
    *
    * @return corresponding Class type expected by encode and returned by decode
    */
   public Class getJavaClass() {
      return Vector.class;
   }

   /**
    * Returns true as <code>VectorCoder</code> handles complex types (vector,
    * hashtable)
    *
    * <br>Either isSimpleTypeCoder or isComplexTypeCoder should return
    * true, not both.
    *
    * @return true since <code>VectorCoder</code> can handle complex
    * types
    */
   public boolean isComplexTypeCoder() { return true;}

   /**
    * Returns false as <code>VectorCoder</code> does not handle simple
    * types.
    * <br>Either isSimpleTypeCoder or isComplexTypeCoder should return
    * true, not both.
    *
    * @return false since the type coder does not handle simple types
    */
   public boolean isSimpleTypeCoder() { return false; }

   /**
    * Round-trips a mixed Vector through breakup and createContainer and prints each stage.
    */
   public static void main(String args[]) {
      VectorCoder vc = new VectorCoder();
      Vector v = new Vector();
      v.addElement("foo");
      v.addElement("now is the time for all good men");
      v.addElement(new Integer(123));
      System.out.println("Starting with " + v.toString());
      com.wm.data.IData i = vc.breakup(v);
      System.out.println("breakup to " + i.toString());
      Vector v2 = (Vector)vc.createContainer(i);
      System.out.println("Ending with " + v2.toString());
   }

}
