/*
 * Pushes every written byte through the cipher's update and forwards whatever it returns to the
 * wrapped stream. On close it emits the doFinal output and then closes that stream.
 */
package javax.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

public class CipherOutputStream extends FilterOutputStream {
	private byte[] singleByte = new byte[1];
	private Cipher cipher;

	/**
	 * Writes the doFinal output before closing the wrapped stream. If doFinal throws, the wrapped
	 * stream is still closed.
	 */
	public void close() throws IOException {
		try {
			byte[] encryptedBytes = this.cipher.doFinal();
			this.out.write(encryptedBytes);
		} catch (GeneralSecurityException ex) {
			throw new IOException(new StringBuffer("en/decryption error: ").append(ex.toString()).toString());
		} finally {
			this.out.close();
		}
	}

	public synchronized void write(byte[] buffer, int offset, int len) throws IOException {
		byte[] encryptedBytes = this.cipher.update(buffer, offset, len);
		this.out.write(encryptedBytes);
	}

	public synchronized void write(byte[] buffer) throws IOException {
		this.write(buffer, 0, buffer.length);
	}

	/**
	 * Reuses a one-byte array instead of allocating per call; synchronization keeps concurrent
	 * writers from overwriting it mid-call.
	 */
	public synchronized void write(int b) throws IOException {
		this.singleByte[0] = (byte) b;
		byte[] encryptedBytes = this.cipher.update(this.singleByte, 0, 1);
		this.out.write(encryptedBytes);
	}

	public CipherOutputStream(OutputStream stream) {
		this(stream, new NullCipher());
	}

	public CipherOutputStream(OutputStream stream, Cipher cipher) {
		super(stream);
		this.cipher = cipher;
	}
}
