/*
 * Buffers bytes up to bsize, 4096 by default, and sends each full or flushed buffer as a block. A
 * block is a two-byte big-endian length, then the data, then a flush of the underlying stream.
 * finish sends pending data and then an empty block, the end marker the block readers stop at.
 */
package com.wm.util.coder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//
// Encodes wire protocol buffers.
//
class IDataCoderBlockOutputStream extends OutputStream {
	OutputStream os;
    byte[] buf;
    int bsize, written;
	
    public IDataCoderBlockOutputStream(OutputStream os) throws IOException {
    	this(os, 4096);
    }

    public IDataCoderBlockOutputStream(OutputStream os, int bsize) throws IOException {
		this.os = os;
		written = 0;
		this.bsize = bsize;
		buf = new byte[bsize];
    }

    public void close() throws IOException
    {
		writeBuf();
    }

	public void finish() throws IOException
    {
		if (written > 0) {
			writeBuf();
			writeBuf();	  
		}
		else writeBuf();
    }
  
    /**
     * Always sends a block. With nothing pending, that block has length 0, which the block readers
     * treat as the end marker.
     */
    public void flush() throws IOException { writeBuf(); }

    public void write(int ch) throws IOException {
		buf[written++] = (byte) ch;
		if (written >= bsize) writeBuf();
    }

  	public void write(byte b[]) throws IOException {
    	write(b, 0, b.length);
 	}
  
  	public void write(byte b[], int off, int len) throws IOException {
		// Each pass tops the buffer up to bsize and sends it; whatever remains after the loop fits
		// and stays pending.
		while (written + len > bsize) {
            int max = bsize - written;
            System.arraycopy(b, off, buf, written, max);
            off += max; len -= max; written += max;
            writeBuf();
		}
		// do not write if nothing (prevents premature buffer flush)
		if (len > 0) {
			System.arraycopy(b, off, buf, written, len);
			written += len;
			if (written >= bsize) writeBuf();
		}
	}

    private void writeBuf() throws IOException {
		os.write((written >> 8) & 0xFF);
		os.write(written & 0xFF);
		if (written > 0) os.write(buf,0,written);
		written = 0;
		os.flush();
    }
    
    void log(String s) {
    System.out.println("BOS: " + s);
    }
    
    public static void main(String [] a) throws Exception {
    IDataCoderBlockOutputStream bo = new IDataCoderBlockOutputStream(
        new FileOutputStream("block.txt"));
     bo.write(("01234567890123456789012345678901234567890123456789"+
     "01234567890123456789012345678901234567890123456789")
      .getBytes());
     // Writes header 0x00 0x64, then the 100 bytes, then the end marker 0x00 0x00.
     bo.finish();
    
    }
}
