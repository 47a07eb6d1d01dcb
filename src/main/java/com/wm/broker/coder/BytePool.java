/*
 * Stores bytes in equal-size segments, with multi-byte values in big-endian order. Every read and
 * write first calls ensureCapacity, which appends whole segments and raises last, the highest
 * position touched. length, toByteArray and writeToStream treat last as the logical size.
 * Multi-byte accessors index one segment directly when the value fits in it, and fall back to
 * single-byte calls when it straddles a boundary.
 */
package com.wm.broker.coder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class implements a variably sized byte array.  It can be read from
 * and written to at any point in the array.  New values added to the array
 * that lie outside its current bounds will be added transparently to the
 * underlying array.
 *
 * The class is NOT thread safe.
 */
public class BytePool
{
   static private final int BLOCK = 4096; //Default segment size

   /**
    * Position p lives in segment p / segSize at index p % segSize.
    */
   private byte[][] segment;
   /**
    * Allocated capacity, always segment.length * segSize; not the logical length.
    */
   private int size;
   /**
    * Shared by all segments: BLOCK, or the length of a larger array given to the constructor.
    */
   private int segSize;
   /**
    * One past the highest byte reached by any read, write or ensureCapacity call.
    */
   private int last;


   
   /**
    * Starts with one zero-filled BLOCK segment and a logical length of 0.
    */
   BytePool() {
      segSize = BLOCK;
      segment = new byte[1][BLOCK];
      size = 0;
   }
   
   
   /**
    * The given array becomes segment 0, copied into a full-size segment only when it is shorter
    * than BLOCK, and last starts at 0. length() then
    * reports 0 until a read or write touches the pool.
    */
   BytePool(byte data[]) {
      setPool(data);
   }



   /**
    * Makes bytes off to off+len-1 exist, then raises last to off+len if that is higher; with len 0
    * it only moves last.
    */
   public void ensureCapacity(int off, int len) {

      // check if we need to create another segment
      int end = off + len;
      if (end > size) {

         // Allocate another segment
         int diff   = (off + len) - size;
         // Example with segSize 4096 and size 4096: off 4000 and len 200 give end 4200, diff 104
         // and nseg 1, so one segment is added and size becomes 8192.
         int nseg   = (diff / segSize) + 1;
         byte tmp[][] = new byte[segment.length + nseg][];
         System.arraycopy(segment, 0, tmp, 0, segment.length);
         for (int i = segment.length; i < tmp.length; i++) { 
            tmp[i] = new byte[segSize]; 
         }
         segment = tmp;
         size    = segment.length * segSize;
      }

      // Set the logical length of the pool
      if (end > last) {
         last = end;
      }
   }
   
   
   public int length() {return this.last;}



   /**
    * Reading beyond the data grows the pool and yields zeros, and it also raises length().
    */
   public void read(int pos, byte val[], int off, int len) {
      
      // Make sure we have enough segments
      ensureCapacity(pos, len);

      // Copy from the segments
      int seg = pos / segSize;
      int segoff = pos % segSize;
      // Copies what remains of the current segment, then continues at the start of the next one
      // until len is used up.
      while (len > 0) {
         int segrem = segSize - segoff;
         if (len <= segrem) {
            System.arraycopy(segment[seg], segoff, val, off, len);
            break;
         } else {
            System.arraycopy(segment[seg], segoff, val, off, segrem);
            off += segrem;
            len -= segrem;
            seg++;
            segoff = 0;
         }
      }
   }
   
   
   public int readByte(int pos) {
      ensureCapacity(pos, 1);
      // The mask returns 0..255 rather than a negative byte value.
      return segment[pos / segSize][pos % segSize] & 0xFF;
   }
   
   
   /**
    * seg and off are computed before any growth, but they are used only after ensureCapacity, so a
    * position past the current capacity is still valid. Example: bytes 01 02 03 04 give
    * 0x01020304.
    */
   public int readInt(int pos) {
      int seg = pos / segSize;
      int off = pos % segSize;
      // Fewer than 4 bytes left in this segment means the value spans two segments, so it is built
      // byte by byte.
      if ((segSize - off) < 4) {
         return ((readByte(pos) << 24) 
               | (readByte(pos + 1) << 16) 
               | (readByte(pos + 2) << 8) 
               | (readByte(pos + 3)));
      } else {
         ensureCapacity(pos, 4);
         return (((segment[seg][off] & 0xFF) << 24) 
               | ((segment[seg][off + 1] & 0xFF) << 16) 
               | ((segment[seg][off + 2] & 0xFF) << 8) 
               | (segment[seg][off + 3] & 0xFF));
      }
   }
   
   
   /**
    * Each byte is masked with 0xFFL before shifting, so a byte such as 0x80 adds 0x80 and not a
    * sign-extended negative long.
    */
   public long readLong(int pos) {
      int seg = pos / segSize;
      int off = pos % segSize;
      if ((segSize - off) < 8) {
         return (((long)readByte(pos) << 56) 
               | ((long)readByte(pos + 1) << 48)
               | ((long)readByte(pos + 2) << 40)
               | ((long)readByte(pos + 3) << 32)
               | ((long)readByte(pos + 4) << 24)
               | ((long)readByte(pos + 5) << 16)
               | ((long)readByte(pos + 6) << 8)
               | (long)readByte(pos + 7));
      } else {
         ensureCapacity(pos, 8);
         return (((segment[seg][off] & 0xFFL) << 56) 
               | ((segment[seg][off + 1] & 0xFFL) << 48)
               | ((segment[seg][off + 2] & 0xFFL) << 40)
               | ((segment[seg][off + 3] & 0xFFL) << 32)
               | ((segment[seg][off + 4] & 0xFFL) << 24)
               | ((segment[seg][off + 5] & 0xFFL) << 16)
               | ((segment[seg][off + 6] & 0xFFL) << 8)
               | (segment[seg][off + 7] & 0xFFL));
      }
   }
   
   
   /**
    * Returns an unsigned value from 0 to 65535.
    */
   public int readShort(int pos) {
      int seg = pos / segSize;
      int off = pos % segSize;
      if ((segSize - off) < 2) {
         return ((readByte(pos) << 8) | (readByte(pos + 1)));
      } else {
         ensureCapacity(pos, 2);
         return (((segment[seg][off] & 0xFF) << 8) 
               | (segment[seg][off + 1] & 0xFF));
      }
   }
   
   
   /**
    * An array at least BLOCK long is kept by reference as segment 0, so later writes land in the
    * caller's array and added segments take its length. A shorter array is copied into a new
    * BLOCK-sized one.
    */
   private void setPool(byte bytePool[]) {
      
      // Store the given array
      this.segSize = Math.max(bytePool.length, BLOCK);
      if (bytePool.length < segSize) {
         byte full[] = new byte[segSize];
         System.arraycopy(bytePool, 0, full, 0, bytePool.length);
         bytePool = full;
      }
      this.segment = new byte[1][];
      this.segment[0] = bytePool;
      this.size = segSize;
   }
   
   
   /**
    * Copies only the first last bytes, taking whole segments until the rest fits in one. Example:
    * with segSize 4096 and last 5000, it copies 4096 bytes from segment 0 and then 904 from
    * segment 1.
    */
   public byte[] toByteArray() {
      byte data[] = new byte[last];
      for (int off = 0, i = 0; i < segment.length && off < last; i++, off += segSize) {
         if ((last - off) <= segSize) {
            System.arraycopy(segment[i], 0, data, off, last - off);
            break;
         } else {
            System.arraycopy(segment[i], 0, data, off, segSize);
         }
      }
      return data;
   }
   
   
   public void write(int pos, byte val[], int off, int len) {
      
      // Make sure we have enough segments
      ensureCapacity(pos, len);

      // Copy into the segments
      int seg = pos / segSize;
      int segoff = pos % segSize;
      while (len > 0) {
         int segrem = segSize - segoff;
         if (len <= segrem) {
            try {
               System.arraycopy(val, off, segment[seg], segoff, len);
            }
            catch (RuntimeException ex) {
               System.out.println(new StringBuffer().append("no of segments = ").append(segment.length).toString());
               System.out.println(new StringBuffer().append("segment = ").append(seg).toString());
               System.out.println(new StringBuffer().append("segment offset = ").append(segoff).toString());
               System.out.println(new StringBuffer().append("segment remaining = ").append(segrem).toString());
               System.out.println(new StringBuffer().append("byte array length = ").append(len).toString());
               throw ex;
            }
            break;
         } else {
            System.arraycopy(val, off, segment[seg], segoff, segrem);
            off += segrem;
            len -= segrem;
            seg++;
            segoff = 0;
         }
      }
   }
   
   
   public void writeByte(int pos, int val) {
      ensureCapacity(pos, 1);
      // Only the low 8 bits of val are stored.
      segment[pos / segSize][pos % segSize] = (byte)(val & 0xFF);
   }
   
   
   /**
    * Stores the value big-endian, with the most significant byte at pos.
    */
   public void writeInt(int pos, int val) {
      int seg = pos / segSize;
      int off = pos % segSize;
      if ((segSize - off) < 4) {
         writeByte(pos, val >> 24); 
         writeByte(pos + 1, val >> 16); 
         writeByte(pos + 2, val >> 8); 
         writeByte(pos + 3, val);
      } else {
         ensureCapacity(pos, 4);
         segment[seg][off] = (byte)((val >> 24) & 0xFF); 
         segment[seg][off + 1] = (byte)((val >> 16) & 0xFF); 
         segment[seg][off + 2] = (byte)((val >> 8) & 0xFF); 
         segment[seg][off + 3] = (byte)(val & 0xFF);
      }
   }
   
   
   public void writeLong(int pos, long val) {
      int seg = pos / segSize;
      int off = pos % segSize;
      if ((segSize - off) < 8) {
         writeByte(pos, (int)(val >> 56)); 
         writeByte(pos + 1, (int)(val >> 48)); 
         writeByte(pos + 2, (int)(val >> 40)); 
         writeByte(pos + 3, (int)(val >> 32)); 
         writeByte(pos + 4, (int)(val >> 24)); 
         writeByte(pos + 5, (int)(val >> 16)); 
         writeByte(pos + 6, (int)(val >> 8)); 
         writeByte(pos + 7, (int)val);
      } else {
         ensureCapacity(pos, 8);
         segment[seg][off] = (byte)((val >> 56) & 0xFF); 
         segment[seg][off + 1] = (byte)((val >> 48) & 0xFF); 
         segment[seg][off + 2] = (byte)((val >> 40) & 0xFF); 
         segment[seg][off + 3] = (byte)((val >> 32) & 0xFF);
         segment[seg][off + 4] = (byte)((val >> 24) & 0xFF); 
         segment[seg][off + 5] = (byte)((val >> 16) & 0xFF); 
         segment[seg][off + 6] = (byte)((val >> 8) & 0xFF); 
         segment[seg][off + 7] = (byte)(val & 0xFF);
      }
   }
   
   
   /**
    * Only the low 16 bits of val are stored.
    */
   public void writeShort(int pos, int val) {
      int seg = pos / segSize;
      int off = pos % segSize;
      if ((segSize - off) < 2) {
         writeByte(pos, val >> 8); 
         writeByte(pos + 1, val);
      } else {
         ensureCapacity(pos, 2);
         segment[seg][off] = (byte)((val >> 8) & 0xFF); 
         segment[seg][off + 1] = (byte)(val & 0xFF);
      }
   }
   
   
   /**
    * Emits the same bytes as toByteArray without building a copy; unused capacity past last is
    * never written.
    */
   public void writeToStream(OutputStream stream) throws IOException {
      
      // For each segment in the pool...
      for (int off = 0, i = 0; i < segment.length && off < last; i++, off += segSize) {

         // If this is the last segment...
         if ((last - off) <= segSize) {
            stream.write(segment[i], 0, last - off);
            break;
         }
         
         // Otherwise write the whole segment to the stream
         else {
            stream.write(segment[i]);
         }
      }
   }
}
