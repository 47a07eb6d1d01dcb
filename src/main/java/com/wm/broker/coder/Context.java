/*
 * Base for per-message coding state: the BytePool, an SID counter, the record schema and the
 * wire-tag IData. create returns the encoding or decoding subclass, or null for any other value.
 * Here the SID, wire-tag and recursion hooks do nothing or return null or false, so real behavior
 * comes only from subclass overrides.
 */
package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSRecord;

class Context 
{
   private BytePool pool;
   private int      nextID = 0;
   private NSRecord _schema;
   protected IData       _wireTags;
   protected IDataCursor _wireTagsCursor;


   static final int FOR_ENCODING = 0;
   static final int FOR_DECODING = 1;


   static final Context create(int whatFor, byte bytePool[]) {
      switch (whatFor)
      {
         case FOR_ENCODING:
            return new EncodingContext();

         case FOR_DECODING:
            return new DecodingContext(bytePool);
      }
      return null;
   }

   /**
    * SIDs count up from 0 within each context.
    */
   Integer getNextSID() {return new Integer(nextID++);}

   
   void putSID(Integer sid, Object value) {}

   Object getObject(Integer sid) {return null;}

   Integer getSID(Object value) {return null;}


   BytePool getPool() {return pool;}


   void addWireCapsule(Integer sid)
   {
   }


   void addWireTag(String wireTag, Object value)
   {
   }


   void deleteWireTag(String wireTag)
   {
   }

   IData getWireCapsule(Integer sid)
   {
      return null;
   }


   IData getWireTags()
   {
      return null;
   }


   void setWireTags(IData wireTags)
   {
   }


   NSRecord getSchema() {return _schema;}

   /**
    * Requires setSchema to have been called. Null when the record has no event description.
    */
   String getBrokerEventTypeName ()
   {
	   com.wm.lang.ns.EventDescription ed = _schema.getEventDescription();
	   return (ed != null) ? ed.getBrokerEventTypeName().toString() : null;
   }

   void setSchema(NSRecord schema) {_schema = schema;}


   void popType() {};
   void popValue() {};
   
   
   boolean isRecursiveType(Object value) {return false;}
   boolean isRecursiveValue(Object value) {return false;}



   void pushType(Object value) {}
   void pushValue(Object value) {}

   /**
    * Each subclass constructor calls this; without it getPool returns null.
    */
   protected void setPool(BytePool pool) {this.pool = pool;}
}
