/*
 * Writes one length-prefixed record into a shared pool. The constructor reserves head bytes for
 * the length. close returns to offset 0 to write it, moves to the record end, padded to a multiple
 * of pad when pad is positive, and hands that position back to the parent writer so it continues
 * after the record.
 */
package com.wm.broker.coder;

public class BytePoolOffsetWriter extends BytePoolWriter
{
   private BytePoolWriter parent;
   private int head;
   private boolean inc;
   private int pad;

   
   
   public BytePoolOffsetWriter(
      BytePoolWriter parent,
      BytePool pool,
      int pos,
      int head,
      boolean inc,
      int pad)
   {
      super(pool, pos);
      this.parent = parent;
      this.head = head;
      this.inc  = inc;
      this.pad  = pad;
      skip(head); // reserve space for offset
   }



   public int close()
   {
      // Determine the length of the written area
      int len = inc ? getOffset() : getOffset() - head;

      // Write record length at zero offset
      setOffset(0);
      // Only heads of 2 or 4 get a length written; any other size leaves the reserved bytes
      // untouched.
      switch (head) {
         case 2: writeShort(len); break;
         case 4: writeInt(len); break;
      }

      // Advance to end of record data
      if (pad > 0) {
         System.out.println(new StringBuffer().append("pad=").append(pad).append(" len=").append(len).append(" head=").append(head).append(" padout=").append(pad - (len % pad)).toString());
         if (inc) {
            // Example: pad 4 and len 14 with inc move the end to 16.
            setOffset(len + (pad - (len % pad)));
         } else {
            setOffset(head + len + (pad - (len % pad)));
         }
      } else {
         setOffset(head + len);
      }
      
      // Close the record
      int pos = getPosition();
      if (parent != null) {
         parent.setPosition(pos);
      }
      // Raises the pool's logical length to the record end, so trailing padding is counted.
      pool.ensureCapacity(pos, 0);
      return pos;
   }
}
