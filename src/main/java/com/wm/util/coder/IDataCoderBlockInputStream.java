/*
 * Unpacks a stream of blocks, each a two-byte big-endian length followed by that many bytes, into
 * one continuous byte stream, reading the first block in the constructor. Only a block of length 0
 * ends it cleanly by setting done. A header or body cut short throws EOFException instead, which
 * can already happen in the constructor when the input is empty.
 */
package com.wm.util.coder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

//
// Decodes wire protocol to buffer blocks
//
class IDataCoderBlockInputStream extends InputStream {
	InputStream is;
	boolean done;
	byte[] buf;
	int pos, buflen;

	public IDataCoderBlockInputStream(InputStream is) throws IOException
	{
		this.is = is;
		done = false;
		fill();
	}

	public int available() throws IOException {
		return buflen - pos;
	}

	public void close() throws IOException {
	}

	private boolean fill() throws IOException
	{
		if(done) return false;
		// read buffer header
		int byte1 = is.read();
		int byte2 = is.read();
		if (byte1 < 0 || byte2 < 0) throw new EOFException();
		// Example: header bytes 0x00 0x64 give len 100.
		int len = ((byte1&0xFF) << 8) | (byte2&0xFF);
		// create buffer if needed
		if(buf==null || len > buf.length) buf = new byte[len];
		// read buffer
		if (len == 0) {
			done = true;
			buflen = 0;
			pos = 0;
			return false;
		}
		buflen = len;
		// Loops because read may return fewer bytes than asked; each pass fills buf from offset
		// buflen - len.
		while(len>0) {
			int n = is.read(buf, buflen-len, len);
			if (n < 0) throw new EOFException();
			len -= n;
		}
		pos = 0;
		return true;
	}

	public void finish() throws IOException
	{
		while (!done) read();
	}

    public synchronized void mark(int i) { }

    public boolean markSupported() {
        return false;
    }

    public int read() throws IOException {
        if(done) return -1;
        if (pos < buflen) return (int) buf[pos++]&0xFF;
        else {
            if(fill()) return (int) buf[pos++]&0xFF;
            else return -1;
        }
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

	public int read(byte b[], int off, int len) throws IOException
    {
		if(done) return -1;
		int olen = len;
		do
		{
			if(len <= buflen-pos) {
				if (len > 0) {
					// read but do not exceed buffer end
					System.arraycopy(buf, pos, b, off, len);
					pos += len;
				}
				return olen;
			} else {
				// read to end of buffer and adjust length & offset
				int avail = buflen-pos;
				System.arraycopy(buf, pos, b, off, avail);
				len -= avail;
				off += avail;
			}
		}
		while (fill());
		return olen-len;
    }

	public synchronized void reset() { }

	/**
	 * Skips only within the current block, loading the next one first if this one is used up. It
	 * returns 0 after the end marker.
	 */
	public int skip(int len) throws IOException {
		if(pos >= buflen && !fill()) return 0;
		if(pos < buflen) {
			int min = Math.min(buflen-pos, len);
			pos += min;
			return min;
		}
		return 0;
	}
}
