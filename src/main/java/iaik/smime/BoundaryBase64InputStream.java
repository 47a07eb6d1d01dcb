package iaik.smime;

import iaik.utils.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decode an Base64 stream reading until no more data is available. If binary
 * data must be read from the underlying stream (for example following content)
 * then the notify method indicates when a boundary has been found allowing the
 * decoded input stream to switch off.
 */
public class BoundaryBase64InputStream extends Base64InputStream {

    /**
     * The boundary expected when notification is expected.
     */
    String boundary;

    /**
     * Has the boundary already been found.
     */
    boolean foundBoundary;

    /**
     * Buffer to store boundary
     */
    StringBuffer boundaryBuffer = new StringBuffer();

    /**
     * The same semantics as <code>InputStream</code> object. The method
     * returns the number of bytes that can be read from this input stream
     * without blocking. This also indicates the end boundary of the base64
     * stream even though it still may be available from the underlying stream.
     * 
     * @return the number of available bytes.
     * @exception IOException
     *              If an I/O error occurs.
     */
    public int available() throws IOException {
	// Peek ahead without consuming: the mark lets the skipped bytes be restored unless the next
	// non-delimiter byte starts a boundary. The reset only works while no more than 80 bytes have
	// been read past the mark, so a longer run of CR/LF bytes cannot be undone.
	if (!foundBoundary) {
	    in.mark(80);

	    // skip line delimiters
	    int r;
	    do {
		r = in.read();
	    } while ((r == '\n') || (r == '\r'));

	    // a boundary starting with -- ?
	    if (r == '-') {
		// skip to end of line (or end of stream) and return data available
		while ((r = in.read()) != '\n' && r != -1)
		    ;
		// The boundary line has been consumed. What remains counts as the data after the Base64
		// part, not as encoded input.
		int delta = in.available();
		// This replaces the mark set above, because the consumed boundary line must not be
		// restored by a later reset.
		in.mark(-1);
		// From now on, available() no longer scans ahead and just reports the underlying stream.
		foundBoundary = true;
		return delta;
	    }
	    // This is not a boundary, so the skipped line delimiters are restored for the decoder to
	    // read.
	    in.reset();
	}

	return in.available();
    }

    /**
     * Read up to <code>len</code> bytes of data from this input stream into
     * an array of bytes. This method blocks until the first byte is read.
     * 
     * @param b
     *            the buffer into which the data is read.
     * @param offset
     *            the start offset of the data.
     * @param length
     *            the maximum number of bytes read.
     * @return the total number of bytes read into the buffer, or -1 if there is
     *         no more data because the end of the stream has been reached.
     * @exception IOException
     *                If an I/O error occurs.
     */
    public int read(byte b[], int offset, int length) throws IOException {
	return super.read(b, offset, length);
    }

    /**
     * Read one byte.
     * 
     * @return the next byte of data, or <code>-1</code> if the end of the
     *         stream is reached.
     * @exception IOException
     *                If an I/O error occurs.
     */
    public int read() throws IOException {
	return super.read();
    }

    /**
     * check if end boundary is reached. In this case store it and reset
     * underlying stream buffer.
     * 
     * @param data
     *            byte array
     * @exception IOException
     *                If an I/O error occurs.
     */
    protected void notify(byte[] data) throws IOException {
	// Each call starts a fresh boundary text. Bytes before the first '-' in data are ignored, and
	// every byte from that '-' on is kept.
	boundaryBuffer.setLength(0);
	boolean notyetfound = true;
	int i;
	int elem;
	int limit = data.length;
	for (i = 0; i < limit; i++) {
	    // The mask makes the byte unsigned, so 0xFF gives 255 rather than -1.
	    elem = data[i] & 0xFF;
	    // search for next boundary character
	    if (notyetfound) {
		if (elem != '-')
		    continue;
		notyetfound = false;
	    }
	    boundaryBuffer.append((char) elem);
	}

	// collect rest of boundary because it is only partly in data array
	do {
	    // This reads the rest of the boundary line from the underlying stream. The terminating CR,
	    // LF or end-of-stream value is appended as well.
	    elem = in.read();
	    boundaryBuffer.append((char) elem);
	} while ((elem != '\n') && (elem != '\r') && (elem != -1));
	foundBoundary = true;
    }

    /**
     * create a filter stream to read an Base64 stream until end of stream or
     * until end boundary is reached.
     * 
     * @param in
     *            input stream containing the boundary
     * @param boundary
     *            boundary for Base64 decoding
     * @exception IOException
     *                If an I/O error occurs.
     */
    public BoundaryBase64InputStream(InputStream in, String boundary)
	    throws IOException {
	// The buffer gives the mark/reset support that available() relies on to look ahead.
	super(new BufferedInputStream(in, 100), true);
	// '-' triggers the notify callback
	this.decoding['-'] = -3;
	// The expected boundary gets a "--" prefix and loses its trailing spaces, so "abc  " becomes
	// "--abc".
	this.boundary = new StringBuffer("--").append(
		SMimeUtil.removeTrailingSpaces(boundary)).toString();
    }
}
