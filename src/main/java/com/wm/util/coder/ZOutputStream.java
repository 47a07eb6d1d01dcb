package com.wm.util.coder;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Deflates (zlib format) what is written to it. end() finishes the compressed data and,
 * over the block framing, writes the closing empty block.
 */
public class ZOutputStream extends FilterOutputStream {
    private Deflater deflater;
    private byte[] buf = new byte[4096];
    private byte[] one = new byte[1];

    public ZOutputStream(OutputStream out) {
        super(out);
        deflater = new Deflater();
    }

    public void write(int b) throws IOException {
        one[0] = (byte) b;
        write(one, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len == 0) return;
        deflater.setInput(b, off, len);
        while (!deflater.needsInput())
            deflate();
    }

    private void deflate() throws IOException {
        int n = deflater.deflate(buf, 0, buf.length);
        if (n > 0) out.write(buf, 0, n);
    }

    /**
     * Writes nothing: a flush of the block framing would end the compressed section early.
     */
    public void flush() throws IOException {
    }

    /**
     * Finishes the compressed data and ends the block framing below it.
     */
    public void end() throws IOException {
        if (deflater == null) return;
        deflater.finish();
        while (!deflater.finished())
            deflate();
        deflater.end();
        deflater = null;
        if (out instanceof BlockOutputStream)
            ((BlockOutputStream) out).finish();
        else
            out.flush();
    }

    public void close() throws IOException {
        end();
    }
}
