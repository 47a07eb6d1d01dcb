package com.wm.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Response body of a kept-alive connection: ends after the
 * number of bytes given by the Content-Length field.
 */
public class HttpInputStream extends FilterInputStream
{
	// bytes of the body not yet read
	protected int left;

	public HttpInputStream(InputStream in, int contentLength)
	{
		super(in);
		left = contentLength;
	}

	public int read() throws IOException
	{
		if (left <= 0)
			return -1;
		int c = in.read();
		if (c >= 0)
			left--;
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (left <= 0)
			return -1;
		if (len > left)
			len = left;
		int n = in.read(b, off, len);
		if (n > 0)
			left -= n;
		return n;
	}

	public long skip(long n) throws IOException
	{
		if (n > left)
			n = left;
		long s = in.skip(n);
		if (s > 0)
			left -= (int) s;
		return s;
	}

	public int available() throws IOException
	{
		int a = in.available();
		return a < left ? a : left;
	}

	public boolean markSupported()
	{
		return false;
	}
}
