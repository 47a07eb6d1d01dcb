/*
 * Encrypts or decrypts data pulled on demand from the wrapped stream. fillBuffer reads a chunk
 * into inputBuffer, runs it through the cipher's update, or doFinal once the source reports end of
 * stream, and replaces outputBuffer with the result. The read and skip methods then drain that
 * buffer through outputOffset and outputAvailable. A refill can yield zero bytes when the cipher
 * holds back a partial block, so consumers loop until fillBuffer returns -1.
 */
package javax.crypto;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public class CipherInputStream extends FilterInputStream {
	private boolean eof = false;
	private int outputOffset;
	private int outputAvailable;
	private byte[] outputBuffer;
	private int inputFill;
	private byte[] inputBuffer;
	private Cipher cipher;

	/**
	 * Returns the count of new output bytes, possibly zero, or -1 once end of stream has already
	 * been processed. A source that returns 0 ten times in a row ends in EOFException.
	 */
	private int fillBuffer() throws IOException {
		if (this.eof) {
			return -1;
		} else {
			int attempts = 0;
			while (true) {
				int done;
				if ((done = this.in.read(this.inputBuffer, this.inputFill, this.inputBuffer.length - this.inputFill)) != 0) {
					if (done == -1) {
						done = 0;
						this.eof = true;
					}

					this.inputFill += done;

					try {
						if (this.eof) {
							this.outputBuffer = this.cipher.doFinal();
						} else {
							this.outputBuffer = this.cipher.update(this.inputBuffer, 0, this.inputFill);
							this.inputFill = 0;
						}
					} catch (GeneralSecurityException ex) {
						throw new IOException(new StringBuffer("en/decryption error: ").append(ex.toString()).toString());
					}

					this.outputAvailable = this.outputBuffer.length;
					this.outputOffset = 0;
					return this.outputAvailable;
				}

				if (++attempts >= 10) {
					throw new EOFException("No data available from InputStream!");
				}
			}
		}
	}

	/**
	 * Counts only bytes already processed by the cipher, not what the wrapped stream still holds.
	 */
	public int available() throws IOException {
		return this.outputAvailable;
	}

	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			if (this.outputAvailable > 0) {
				int k = (int) Math.min(this.outputAvailable, n - skipped);
				this.outputAvailable -= k;
				this.outputOffset += k;
				skipped += k;
			} else if (this.fillBuffer() == -1) {
				break;
			}
		}
		return skipped;
	}

	public int read() throws IOException {
		do {
			if (this.outputAvailable > 0) {
				--this.outputAvailable;
				return this.outputBuffer[this.outputOffset++] & 255;
			}
		} while (this.fillBuffer() != -1);

		return -1;
	}

	public int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	public int read(byte[] b, int offset, int len) throws IOException {
		int written = 0;

		do {
			if (this.outputAvailable >= len) {
				System.arraycopy(this.outputBuffer, this.outputOffset, b, offset + written, len);
				this.outputAvailable -= len;
				this.outputOffset += len;
				written += len;
				return written;
			}

			if (this.outputAvailable > 0) {
				System.arraycopy(this.outputBuffer, this.outputOffset, b, offset + written, this.outputAvailable);
				len -= this.outputAvailable;
				written += this.outputAvailable;
				this.outputAvailable = 0;
			}
		} while (this.fillBuffer() != -1);

		// -1 is returned only when the stream ended before any byte was copied.
		if (written == 0) {
			written = -1;
		}

		return written;
	}

	protected CipherInputStream(InputStream istream) {
		this(istream, new NullCipher(), 1024);
	}

	public CipherInputStream(InputStream istream, Cipher cipher, int maxChunkLen) {
		super(istream);
		this.cipher = cipher;
		// Input chunks hold whole blocks and at least one. With block size 16, a length of 1000
		// becomes 992 and 10 becomes 16; a block size of 0 keeps the length as given.
		if (maxChunkLen < cipher.getBlockSize()) {
			maxChunkLen = cipher.getBlockSize();
		} else if (cipher.getBlockSize() > 0) {
			maxChunkLen -= maxChunkLen % cipher.getBlockSize();
		}

		this.inputBuffer = new byte[maxChunkLen];
	}

	public CipherInputStream(InputStream istream, Cipher cipher) {
		this(istream, cipher, 1024);
	}
}
