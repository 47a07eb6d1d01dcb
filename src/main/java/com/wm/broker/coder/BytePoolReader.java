/*
 * Sequential cursor over a BytePool. Each read fetches at the current position and then advances
 * by the bytes consumed, so values must be read in the order and widths they were written. Because
 * the pool grows on reads, reading past the data returns zeros instead of failing.
 */
package com.wm.broker.coder;

public class BytePoolReader
{
   private BytePool pool;
   private int pos;



   public BytePoolReader(BytePool pool, int pos)
   {
      this.pool = pool;
      this.pos = pos;
   }
   
   
   public int getPosition() {
      return this.pos;
   }
   
   
   public void read(byte val[]) {
      pool.read(pos, val, 0, val.length);
      pos += val.length;
   }
   
   
   public void read(byte val[], int offset, int len) {
      pool.read(pos, val, offset, len);
      pos += len;
   }
   
   
   public int readByte() {
      int val = pool.readByte(pos);
      pos += 1;
      return val;
   }
   
   
   public int readInt() {
      int val = pool.readInt(pos);
      pos += 4;
      return val;
   }
   
   
   public long readLong() {
      long val = pool.readLong(pos);
      pos += 8;
      return val;
   }
   
   
   public int readShort() {
      int val = pool.readShort(pos);
      pos += 2;
      return val;
   }
   
   
   public void setPosition(int pos) {
      this.pos = pos;
   }
   
   
   /**
    * Moves the cursor without touching the pool, so the pool's length is unchanged.
    */
   public void skip(int amount) {
      this.pos += amount;
   }
}
