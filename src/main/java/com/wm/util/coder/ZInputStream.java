package com.wm.util.coder;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates (zlib format) what ZOutputStream wrote. end() reads the block framing below it
 * up to its closing block, so the stream under it is left at what follows.
 */
public class ZInputStream extends FilterInputStream {
    private Inflater inflater;
    private byte[] buf = new byte[4096];
    private byte[] one = new byte[1];

    public ZInputStream(InputStream in) {
        super(in);
        inflater = new Inflater();
    }

    public int read() throws IOException {
        int n = read(one, 0, 1);
        return n <= 0 ? -1 : one[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        try {
            while (true) {
                int n = inflater.inflate(b, off, len);
                if (n > 0) return n;
                if (inflater.finished() || inflater.needsDictionary()) return -1;
                if (inflater.needsInput()) {
                    int r = in.read(buf, 0, buf.length);
                    if (r <= 0) throw new EOFException("compressed data ends early");
                    inflater.setInput(buf, 0, r);
                }
            }
        } catch (DataFormatException e) {
            throw new IOException(e.toString());
        }
    }

    public int available() throws IOException {
        return inflater.finished() ? 0 : 1;
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Ends inflating and skips the rest of the block framing.
     */
    public void end() throws IOException {
        if (inflater == null) return;
        inflater.end();
        inflater = null;
        if (in instanceof BlockInputStream)
            ((BlockInputStream) in).finish();
    }

    public void close() throws IOException {
        end();
    }
}
