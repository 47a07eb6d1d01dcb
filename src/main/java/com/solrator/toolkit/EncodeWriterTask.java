package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.PKCS7Exception;

import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.ContentStream;

import java.io.IOException;
import java.io.OutputStream;

class EncodeWriterTask implements Runnable {

	private final PKCS7EncodeStream encodeStream;
	private PKCS7EncodeStream.ConsumerInputStream is;
	private OutputStream os;
	private ContentInfoStream cos;
	private boolean readAllFirst = false;

	public void run() {

		try {
			// The input is drained to end of stream, where read returns -1, before any output is
			// written.
			if (readAllFirst) {
				byte[] buf = new byte[1024];
				int pos = is.read(buf);
				while (pos >= 0) {
					pos = is.read(buf);
				}
			}

			cos.writeTo(os);
		} catch (IOException ioe) {
			// The failure is recorded on the consumer stream before it is closed, so a writer woken
			// by the close reports it. Any other exception is recorded wrapped as PKCS7Exception.
			is.setException(ioe);
			is.close();
		} catch (Exception e) {
			is.setException(new PKCS7Exception("internal error", e));
			is.close();
		}
	}

	/**
	 * Construct a new encode writer task.
	 * 
	 * @param encodeStream
	 *            the owning encode stream
	 * @param contentStream
	 *            the input content stream
	 * @param is
	 *            the working input stream
	 * @param os
	 *            the output stream
	 * @param readAllFirst
	 *            whether to drain the input stream before writing
	 */
	EncodeWriterTask(PKCS7EncodeStream encodeStream,
			ContentStream contentStream, PKCS7EncodeStream.ConsumerInputStream is,
			OutputStream os, boolean readAllFirst) {
		this.encodeStream = encodeStream;
		this.cos = new ContentInfoStream(contentStream);
		this.readAllFirst = readAllFirst;
		this.os = os;
		this.is = is;
	}
}
