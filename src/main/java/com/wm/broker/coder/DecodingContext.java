/*
 * Decoding state: wraps the received bytes in a BytePool and maps SIDs to already decoded objects,
 * so later references to an SID resolve to the same object.
 */
package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.FastHash;

class DecodingContext extends Context
{
   private FastHash _SIDs = new FastHash();



   DecodingContext(byte bytePool[]) 
   {
      _wireTags = IDataFactory.create();
      _wireTagsCursor = _wireTags.getCursor();
      setPool(new BytePool(bytePool));
   }


   void putSID(Integer sid, Object value) {_SIDs.put(sid, value);}

   Object getObject(Integer sid) {return _SIDs.get(sid);}


   IData getWireCapsule(Integer sid)
   {
      return _wireTagsCursor.next(sid.toString())
         ? (IData)_wireTagsCursor.getValue()
         : null;
   }


   void setWireTags(IData wireTags)
   {
      // The old cursor is destroyed before the replacement IData gets its own cursor, so capsule
      // lookups read the new tags.
      _wireTagsCursor.destroy();
      _wireTags = wireTags;
      _wireTagsCursor = _wireTags.getCursor();
   }
}
