package com.wm.net;

import com.wm.util.ByteOutputBuffer;
import com.wm.util.EncUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Output stream of a POST or PUT request. The body is kept in memory until
 * the response is asked for; then writeToStream sends the request header with
 * its Content-Length and the body. It can be written again when the request
 * is resent after an authentication challenge.
 */
public class HttpPostBufferStream extends OutputStream
{
	// request header; callers may still change it until it is written
	protected HttpHeader header;

	// where the body comes from, if the caller gave a stream
	protected InputStream source;

	protected ByteOutputBuffer body = new ByteOutputBuffer();

	/**
	 * @param requestHeader the header sent before the body
	 * @param in the body, read when the request is sent; null when the
	 *           body is written to this stream
	 */
	public HttpPostBufferStream(HttpHeader requestHeader, InputStream in)
	{
		header = requestHeader;
		source = in;
	}

	public synchronized void write(int b) throws IOException
	{
		body.write(b);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		body.write(b, off, len);
	}

	/**
	 * Write the request header, Content-Length included, and the body.
	 */
	public synchronized void writeToStream(OutputStream out) throws IOException
	{
		if (source != null) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = source.read(buf)) >= 0)
				body.write(buf, 0, n);
			source = null;
		}
		header.setField("Content-Length", Integer.toString(body.size()));
		out.write(EncUtil.getNetBytes(header.toString()));
		body.writeTo(out);
	}
}
