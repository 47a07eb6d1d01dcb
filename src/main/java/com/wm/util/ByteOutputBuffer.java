package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A growable in-memory byte sink.
 */
public class ByteOutputBuffer extends ByteArrayOutputStream
{
	public ByteOutputBuffer()
	{
		super();
	}

	public ByteOutputBuffer(int size)
	{
		super(size);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	/** Copies the bytes written so far to out. */
	public synchronized void writeToStream(OutputStream out) throws IOException
	{
		out.write(buf, 0, count);
	}
}
