/*
 * Collects written bytes in a buffer of bsize bytes, 4096 by default. Each full or flushed buffer
 * is sent as a block: two length bytes, high byte first, then the data, followed by a flush of the
 * underlying stream. A block of length 0 is the end marker the block readers stop at. finish sends
 * any pending data and then that marker.
 */
package com.wm.util.coder;

import java.io.IOException;
import java.io.OutputStream;

//
// Encodes wire protocol buffers.
//
class BlockOutputStream extends OutputStream {
    OutputStream os;
    byte[] buf;
    int bsize, written;

    public BlockOutputStream(OutputStream os) throws IOException {
        this(os, 4096);
    }

    public BlockOutputStream(OutputStream os, int bsize) throws IOException {
        this.os = os;
        written = 0;
        this.bsize = bsize;
        buf = new byte[bsize];
    }

    /**
     * Sends pending data as a block, or the end marker if nothing is pending.
     */
    public void close() throws IOException {
        writeBuf();
    }

    public void finish() throws IOException {
        if (written > 0) {
            writeBuf();
            writeBuf();
        } else {
            writeBuf();
        }
    }

    public void flush() throws IOException {
        // Sends pending data as a block at once; with nothing pending, no block is sent.
        if (written > 0) writeBuf();
        else os.flush();
    }

    public void write(int ch) throws IOException {
        buf[written++] = (byte) ch;
        if (written >= bsize) writeBuf();
    }

    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte b[], int off, int len) throws IOException {
        // While the rest would overflow, this fills the buffer to bsize and sends it. Example:
        // with bsize 4096, written 4000 and len 200, 96 bytes complete one block and 104 stay
        // pending.
        while (written + len > bsize) {
            int max = bsize - written;
            System.arraycopy(b, off, buf, written, max);
            off += max;
            len -= max;
            written += max;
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
        if (written > 0) os.write(buf, 0, written);
        written = 0;
        os.flush();
    }
}
