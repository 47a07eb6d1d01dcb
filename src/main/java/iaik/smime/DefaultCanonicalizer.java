package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The default canonicalizer.
 */
public class DefaultCanonicalizer implements Canonicalizer {

    /**
     * Transforms an input stream into canonical form. That is, all lines end
     * with CRLF.
     * 
     * @param is
     *            the input stream.
     * @param contentType
     *            content type.
     * @return the new input stream
     */
    public InputStream canonicalizeInputStream(LineInputStream is,
	    String contentType) {
	// Each call wraps the given stream in a new canonicalizing stream.
	return new CanonicalInputStream(is, contentType);
    }

    /**
     * Transforms an output stream into canonical form.
     * <p>
     * If the content transfer encoding is binary, the given stream is
     * returned unchanged; otherwise it is wrapped by a canonicalizing
     * stream.
     * 
     * @param os
     *            the output stream.
     * @param contentType
     *            content type.
     * @param contentTransferEncoding
     *            the content transfer encoding.
     * @return the new output stream
     */
    public OutputStream canonicalizeOutputStream(OutputStream os,
	    String contentType, String contentTransferEncoding) {
	// This is a case-sensitive substring test, so any value containing "binary" passes through
	// unchanged. A null encoding is always canonicalized.
	if ((contentTransferEncoding != null)
		&& (contentTransferEncoding.indexOf("binary") != -1)) {
	    return os;
	}
	return new CanonicalOutputStream(os);
    }

    // package-private constructor: instances are created within this package
    DefaultCanonicalizer() {
    }
}
