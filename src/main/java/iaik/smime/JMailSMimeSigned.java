package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extension to SMimeSigned to return information from a JavaMail Part
 * (SMimeBodyPart).
 */
public class JMailSMimeSigned extends SMimeSigned {
    /**
     * When set, this part is emitted ahead of the SignedData unless it has already been written.
     */
    SMimeBodyPart bodyPart;

    /**
     * Writes this SignedData to the specified output stream. If the body part
     * has not been written yet, it is written first.
     * 
     * @param out
     *            the output stream to write to.
     * @param blockSize
     *            the block size used when reading the content input stream.
     * @exception IOException
     *                if an error occurs while writing to the output stream or
     *                some conversion problems.
     */
    public void writeTo(OutputStream out, int blockSize) throws IOException {
	// Stored first so the encoding done by the superclass uses this block size.
	this.blockSize_ = blockSize;
	try {
	    // if written only at the end with boundary
	    if (bodyPart != null && !bodyPart.written) {
		bodyPart.writeTo(out);
	    }
	    super.writeTo(out, blockSize);
	} catch (Exception e) {
	    // Every failure is turned into an IOException carrying only the original text.
	    throw new IOException(e.toString());
	}
    }

    /**
     * Writes this SignedData to the specified output stream using a block
     * size of 2048.
     * 
     * @param out
     *            the output stream to write to.
     * @exception IOException
     *                if an error occurs while writing to the output stream.
     */
    public void writeTo(OutputStream out) throws IOException {
	// Uses a default block size of 2048.
	writeTo(out, 2048);
    }

    /**
     * Returns the result of this signature in form of ContentInfo object,
     * encoded in DER format.
     * 
     * @return the signed data in form of a ContentInfo object, encoded in DER
     *         format
     * @exception CMSException
     *                if encoding fails.
     */
    public byte[] toByteArray() throws CMSException {
	try {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    // The whole encoding is buffered in memory. If the body part has not been written yet, its
	    // MIME bytes come before the DER data in the result.
	    writeTo(out);
	    return out.toByteArray();
	} catch (Exception e) {
	    // IO and other failures surface as CMSException with the original message.
	    throw new CMSException(e.getMessage());
	}
    }

    /**
     * Construct a JMailSMimeSigned object from its DER encoded representation
     * int the given InputStream.
     * 
     * @param in
     *            the input stream to read from.
     * @exception IOException
     *                if decoding fails or IO-error occurs.
     */
    public JMailSMimeSigned(InputStream in) throws IOException {
	super(in);
    }

    /**
     * Construct an <b>not parsed </b> JMailSMimeSigned object from the provided
     * input stream, to be used for calculating a detached signature.
     * 
     * @param detachedData
     *            the InputStream with access to the detached data.
     * @param acceptableDigestAlgorithms
     *            an array consisting of the message digest algorithms this
     *            signer is willing to accept for this signature.
     * @exception IOException
     *                if an error occurs.
     */
    public JMailSMimeSigned(InputStream detachedData,
	    AlgorithmID[] acceptableDigestAlgorithms) throws IOException {
	super(detachedData, acceptableDigestAlgorithms);
    }

    /**
     * Construct an <b>not parsed </b> JMailSMimeSigned object from the provided
     * input stream, to be used for signing.
     * 
     * @param contentToBeSigned
     *            the InputStream with access to the data to be signed.
     * @param blockSize
     *            passed on to the SMimeSigned constructor.
     */
    public JMailSMimeSigned(InputStream contentToBeSigned, int blockSize) {
	super(contentToBeSigned, blockSize);
    }
}
