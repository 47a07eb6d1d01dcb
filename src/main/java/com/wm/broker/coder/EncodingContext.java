/*
 * Encoding state: stores SIDs keyed by the object in an OIDTable and gathers wire tags into one
 * capsule per SID inside a single IData. It also keeps stacks of the types and values being
 * encoded so recursion can be detected. addWireCapsule must precede addWireTag and deleteWireTag,
 * which act on the newest capsule.
 */
package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.OIDTable;

import java.util.EmptyStackException;
import java.util.Stack;

class EncodingContext extends Context
{
   private OIDTable _SIDs = new OIDTable();
   private IDataCursor _currentWireCapsule;
   private Stack _typeReferences;
   private Stack _valueReferences;


   EncodingContext()
   {
      _wireTags = IDataFactory.create();
      _wireTagsCursor = _wireTags.getCursor();
      _typeReferences = new Stack();
      _valueReferences = new Stack();
      setPool(new BytePool());
   }


   void addWireCapsule(Integer sid)
   {
      // The capsule is an IData named by the SID, inserted after the cursor.
      IData capsule = _wireTagsCursor.insertDataAfter(sid.toString());
      if (_currentWireCapsule != null)
      {
         // Releases the cursor of the previous capsule; tags can then no longer be added to it.
         _currentWireCapsule.destroy();
      }
      _currentWireCapsule = capsule.getCursor();
   }


   void addWireTag(String wireTag, Object value)
   {
      // An existing tag gets its value replaced rather than a duplicate key.
      if (_currentWireCapsule.first(wireTag))
      {
         _currentWireCapsule.setValue(value);
      }
      else
      {
         _currentWireCapsule.insertAfter(wireTag, value);
      }
   }


   void deleteWireTag(String wireTag)
   {
      if (_currentWireCapsule.first(wireTag))
      {
         _currentWireCapsule.delete();
      }
   }

   void putSID(Integer sid, Object value) {_SIDs.put(value, sid);}

   Integer getSID(Object value) {return (Integer)_SIDs.get(value);}


   /**
    * Returns null when no capsule or tag was ever added, so callers can tell that nothing was
    * recorded.
    */
   IData getWireTags()
   {
      IData wireTags;
      boolean hasWireTags = false;
      IDataCursor cursor = _wireTags.getCursor();
      if (cursor.first())
      {
         hasWireTags = true;
      }
      cursor.destroy();
      wireTags = hasWireTags
         ? _wireTags
         : null;
      return wireTags;
   }



   void pushType(Object value) {_typeReferences.push(value);}

   void pushValue(Object value) {_valueReferences.push(value);}


   void popType() {_typeReferences.pop();};

   void popValue() {_valueReferences.pop();};


   /**
    * Looks for value below the top entry, which is taken to be the one just pushed for value
    * itself. Example: stack [A, B, A] gives true for A, and [A, B] gives false for B.
    */
   boolean isRecursiveType(Object value)
   {
      try
      {
         int size = _typeReferences.size();
         if (size > 1)
         {
            int index = _typeReferences.lastIndexOf(value, size - 2);
            if (index > -1)
            {
               return true;
            }
         }
      }
      catch (EmptyStackException ex)
      {
      }
      
      return false;
   }

   /**
    * Applies the same test as isRecursiveType to the stack of values.
    */
   boolean isRecursiveValue(Object value)
   {
      try
      {
         int size = _valueReferences.size();
         if (size > 1)
         {
            int index = _valueReferences.lastIndexOf(value, size - 2);
            if (index > -1)
            {
               return true;
            }
         }
      }
      catch (EmptyStackException ex)
      {
      }
      
      return false;
   }
 }
