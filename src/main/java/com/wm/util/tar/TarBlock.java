/*
 * A fixed 512-byte tar block with a read cursor: the stream constructors fill the buffer and cap
 * total at 512, and nextByte hands out bytes until total. hexDump renders bytes as hex and
 * characters, and write sends the whole buffer.
 */
package com.wm.util.tar;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Models a generic TAR block
*/
public class TarBlock {

    static final int size = 512;

    byte data[];
    
    long total;

    int pos;

    TarBlock() {
      pos = 0;
      total = 0;
    }
    
    TarBlock(InputStream input) throws IOException {
        this(input, size);
    }

    TarBlock(InputStream input, long total) throws IOException {
        // An entry holding 100 bytes gets total 100, yet all 512 bytes are read, consuming the
        // padding.
        this.total = Math.min(total, size);
        read(input);
    }

    boolean hasMoreData() {
        return pos < total;
    }    

   static String hex(int b) {
        char ch1 = Character.forDigit((b >> 4) & 0xF, 16);
        char ch2 = Character.forDigit(b & 0xF, 16);
        return ch1+""+ch2+" ";
    }

    public static String hexDump(byte data[]) {
        if (data == null )
          return "<null block>";
        String nl = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        // Sixteen bytes per line, rounding up: 512 bytes give 32 lines; an empty array still
        // prints one.
        int il = Math.max(1, (data.length + 15) / 16);
        for (int i = 0; i < il; i++) {
          StringBuffer sb1 = new StringBuffer();
          StringBuffer sb2 = new StringBuffer();
          for (int j = 0; j < 16 ; j ++) {
            if (i * 16 + j < data.length) {
            int ch = data[i * 16 + j];
            sb1.append(hex(ch));
                sb2.append( safechar(ch) +" ");
            } else { sb1.append(".. ");
            sb2.append(". "); }
          }
          sb.append(sb1.toString() + " " + sb2.toString() + nl);
       }
        return sb.toString();
     }

    int nextByte() {
        // Masking with 0xff yields 0 to 255, keeping byte 255 distinct from the -1 end marker.
        return pos < total ? data[pos++] & 0xff : -1;
    }
    
    void read(InputStream input) throws IOException {
      if (total == 0)
        return;
        int toRead= size;
        data = new byte[size];
        while (toRead>0) {
          int n = input.read(data,data.length-toRead,toRead);
          // A stream ending mid-block fails rather than leaving a partly filled block.
          if (n < 0)
            throw new EOFException("Unexpected end of tar stream");
          toRead-=n;
        }
    }

    static char safechar(int ch) {
        if (Character.isISOControl( (char) ch)) return '.';
        return (char) ch;
    }

    void setLimit(long total) {
        this.total = total;
    }

    public String toString() {
            return hexDump(data);
    }

    /**
     * Writes this block to a stream
     *
     * @param output Stream to write to
     */
    void write(OutputStream output) throws IOException {
        output.write(data);
    }
}
