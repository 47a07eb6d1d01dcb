/*
 * Unpacks a block-framed stream, where each block is a two-byte big-endian length followed by that
 * many bytes, into one continuous byte stream. The constructor reads the first block. The read
 * methods and skip consume that block through pos and buflen, and call fill to load the next one.
 * A zero length, or the underlying stream ending early, sets done; after that the read methods
 * return -1.
 */
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;

//
// Decodes wire protocol to buffer blocks
//
class BlockInputStream extends InputStream {
    /**
     * buf is reused across blocks and is replaced only when a header asks for more than it holds.
     * buflen is the current block's length, and pos is the next unread index in it.
     */
    InputStream is;
    boolean done;
    byte[] buf;
    int pos, buflen;

    public BlockInputStream(InputStream is) throws IOException {
        this.is = is;
        done = false;
        fill();
    }

    public int available() throws IOException {
        return buflen - pos;
    }


    /**
     * Leaves the underlying stream open.
     */
    public void close() throws IOException {
    }

    private boolean fill() throws IOException {
        if (done) return false;

        // read buffer header
        int byte1 = is.read();
        int byte2 = is.read();
        // Example: header bytes 0x01 0x2C give len 300. A missing header byte counts as length 0,
        // the end marker.
        int len = (byte1 < 0 || byte2 < 0) ? 0 : ((byte1 & 0xFF) << 8) | (byte2 & 0xFF);

        // create buffer if needed
        if (buf == null || len > buf.length) buf = new byte[len];

        // read buffer
        if (len == 0) {
            done = true;
            buflen = 0;
            pos = 0;
            return false;
        }
        buflen = len;
        while (len > 0) {
            // read may return fewer bytes than asked, so the loop keeps filling buf from offset
            // buflen - len until the block is complete. A body cut short ends the stream and drops
            // the partial block.
            int n = is.read(buf, buflen - len, len);
            if (n < 0) {
                done = true;
                buflen = 0;
                pos = 0;
                return false;
            }
            len -= n;
        }
        pos = 0;
        return true;
    }

    /**
     * Drains the remaining blocks up to the end marker, so the underlying stream is left just past
     * it.
     */
    public void finish() throws IOException {
        while (!done) {
            int fr;
            fr = read();
            log(" flushread: " + fr);
        }
    }

    void log(String s) {
    }

    public synchronized void mark(int i) {
    }

    public boolean markSupported() {
        return false;
    }

    public int read() throws IOException {
        if (done) return -1;
        if (pos < buflen) {
            return buf[pos++] & 0xFF;
        } else if (fill()) {
            return buf[pos++] & 0xFF;
        } else {
            return -1;
        }
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte b[], int off, int len) throws IOException {
        if (done) return -1;
        int olen = len;
        do {
            if (len <= buflen - pos) {
                if (len > 0) {
                    // read but do not exceed buffer end
                    System.arraycopy(buf, pos, b, off, len);
                    pos += len;
                }
                return olen;
            } else {
                // read to end of buffer and adjust length & offset
                int avail = buflen - pos;
                System.arraycopy(buf, pos, b, off, avail);
                len -= avail;
                off += avail;
            }
        }
        while (fill());

        // Reached only when the end marker comes before the request is met. It returns the bytes
        // copied so far, which can be 0.
        return olen - len;
    }

    public synchronized void reset() {
    }

    /**
     * Skips at most len bytes and only within the current block. If that block is used up, it
     * reads the next one first; after the end marker it returns 0.
     */
    public int skip(int len) throws IOException {
        if (pos >= buflen && !fill()) return 0;
        if (pos < buflen) {
            int min = Math.min(buflen - pos, len);
            pos += min;
            return min;
        } else {
            return 0;
        }
    }
}
