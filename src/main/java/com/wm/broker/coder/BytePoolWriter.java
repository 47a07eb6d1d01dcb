/*
 * Sequential writer over a BytePool that tracks a stack of open length-prefixed sections. Start
 * and end calls must nest: startField and startStringValue reserve 4 bytes and startTag reserves
 * 2. The matching end call pops the top State, pads to a 4-byte boundary and writes the length
 * back into the reserved bytes. startOffset makes getOffset and setOffset relative to the current
 * position until endOffset restores the previous base.
 */
package com.wm.broker.coder;

import java.util.Stack;

public class BytePoolWriter
{
   private static byte padding[] = new byte[16];
   private static final int TYPE_FIELD        = 0;
   private static final int TYPE_TAG           = 1;
   private static final int TYPE_STRING_VALUE = 2;
   protected BytePool pool;
   private int pos;
   /**
    * Base for getOffset and setOffset; startOffset moves it and endOffset restores it.
    */
   private int start;
   /**
    * Open sections, innermost on top. Every end call pops one section whatever its kind, so a
    * mismatched pair records the wrong length.
    */
   private Stack state;
   
   
   
   public BytePoolWriter(BytePool pool, int pos)
   {
      this.pool  = pool;
      this.pos   = pos;
      this.start = pos;
      this.state = new Stack();
   }
   
   
   public int close() {
      return pos;
   }
   
   
   public void endField() {
      State item = (State)state.pop();
      item.padOut();
   }
   
   
   public void endOffset() {
      State item = (State)state.pop();
      item.endOffset();
   }
   
   
   public void endStringValue() {
      State item = (State)state.pop();
      item.padOut();
   }
   
   
   public void endTag() {
      State item = (State)state.pop();
      item.padOut();
   }
   
   
   public int getOffset() {
      return pos - start;
   }
   
   
   public BytePool getPool() {
      return pool;
   }
   
   
   public int getPosition() {
      return pos;
   }
   
   
   public void reset() {
      this.pos = start;
   }
   
   
   public void setOffset(int amount) {
      pos = start + amount;
   }
   
   
   public void setPosition(int pos) {
      this.pos = pos;
   }
   
   
   public void skip(int amount) {
      this.pos += amount;
   }
   
   
   public void startField() {
      state.push(new State(pos, 4, true, TYPE_FIELD));
   }
   
   
   public void startOffset() {
      state.push(new State());
   }
   
   
   public void startStringValue() {
      state.push(new State(pos, 4, true, TYPE_STRING_VALUE));
   }
   
   
   public void startTag() {
      state.push(new State(pos, 2, false, TYPE_TAG));
   }



   public void write(byte value[]) {
      pool.write(pos, value, 0, value.length);
      pos += value.length;
   }



   public void write(byte value[], int off, int len) {
      pool.write(pos, value, off, len);
      pos += len;
   }



   public void writeByte(int value) {
      pool.writeByte(pos,value);
      pos += 1;
   }



   public void writeInt(int value) {
      pool.writeInt(pos, value);
      pos += 4;
   }



   public void writeLong(long value) {
      pool.writeLong(pos, value);
      pos += 8;
   }



   public void writeShort(int value) {
      pool.writeShort(pos, value);
      pos += 2;
   }



   /**
    * One open section: loc is where its length goes, delta drops the header from tag lengths, and
    * type picks the padding order.
    */
   private class State
   {
      private int loc;
      private int delta;
      private int type;
      
      
      /**
       * Saves the current base and makes the writer's position the new base.
       */
      State() {
         this.loc = start;
         start = pos;
      }
      
      
      State(int pos, int head, boolean inc, int type) {
         this.type  = type;
         this.loc   = pos;
         // Fields and string values count their 4-byte header in the length; tags do not count
         // theirs.
         this.delta = inc ? 0 : -head;
         skip(head); // reserve space for offset
      }
      
      
      void endOffset() {start = this.loc;}
      
      
      void pad4() {
         // Pads against the absolute position, not the offset; pos 13 skips 3 bytes to reach 16.
         // Skipped bytes are not written.
         int diff = pos % 4;
         if (diff > 0) skip(4 - diff);
      }
      
      
      /**
       * A field's length includes the padding because pad4 runs first, while tag and string-value
       * lengths are taken before padding. Example: a field started at 100 with 5 data bytes ends
       * at 109, pads to 112 and records 12. A tag in the same place records 5 and ends at 108.
       */
      void padOut() {
         int len;
         switch (type)
         {
            case TYPE_FIELD:
               pad4();
               pool.writeInt(loc, pos - loc + delta);
               break;
            case TYPE_TAG:
               pool.writeShort(loc, pos - loc + delta);
               pad4();
               break;
            case TYPE_STRING_VALUE:
               len = (pos - loc + delta);
               pad4();
               pool.writeInt(loc, len);
               break;
         }
         // Raises the pool's length over padding skipped at the end.
         pool.ensureCapacity(pos, 0);
      }
   }
}
