package iaik.smime;

import iaik.DebugCMS;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * S/MIME MimeBodyPart.
 * <p>
 * Writes its content in canonical form unless canonical is set to false.
 */
public class SMimeBodyPart extends MimeBodyPart {

    /**
     * canonical form: true -> contents will be ended with CRLF
     */
    boolean canonical = true;

    /**
     * signer -> this body part will be written to the stream and the signature
     * will be updated when this part has been written
     */
    JMailSMimeSigned signer;

    /**
     * debug flag
     */
    private static boolean debugMode = DebugCMS.getDebugMode()
	    && SMimeBodyPart.debugMode;

    /**
     * is written?
     */
    boolean written = false;

    /**
     * Writes this SMimeBodyPart to the specified output stream.
     * <code>MimeBodyPart.writeTo</code> is re-implemented to ensure that every
     * SMIME part is written in canonical form (set canonical = false if you
     * don't want that)
     * 
     * @param out
     *            OutputStream to write to
     * @exception IOException
     *                if something goes wrong writing to the output stream
     * @exception MessagingException
     *                if something goes wrong creating the body parts
     */
    public void writeTo(OutputStream out) throws MessagingException,
	    IOException {
	// The flag is set before any output, so it is true even if writing fails or takes the
	// non-canonical path.
	written = true;
	OutputStream mos = null;
	InputStream mis = null;

	// Without canonicalization, nothing is digested and the signer gets no message digest.
	if (!canonical) {
	    super.writeTo(out);
	    return;
	}
	// checks if this.dh refers to a SMimeMultipart instance. if not so an
	// exception
	// is thrown. So check the contentType of this part first if this method
	// raises an exception
	String ctype = this.getContentType();
	// if this part contains a signed multipart
	if (ctype != null && ctype.startsWith("multipart")) {
	    // Only a plain MimeMultipart is rejected. Other multipart content types pass through
	    // unchecked.
	    Object content = super.dh.getContent();
	    // if a multipart
	    if (content instanceof MimeMultipart) {
		// only SMimeMultipart contents are accepted here
		if (!(content instanceof SMimeMultipart)) {
		    throw new MessagingException(
			    "Please use SMimeMultipart instead of MimeMultipart!");
		} // digest this multipart
		// Digesting of the inner parts is switched on only when this part is being signed.
		if (signer != null) {
		    ((SMimeMultipart) content).enableDigesting();
		}
	    }
	}

	try {
	    // if the signer object is not set only set the output into the
	    // outputstream
	    if (signer == null) {
		// Without a signer the part is only canonicalized. A binary transfer encoding passes
		// through unchanged.
		String ct_enc = this.getEncoding();
		BufferedOutputStream out1 = new BufferedOutputStream(out);
		OutputStream ccos = SMimeParameters.canonicalizer
			.canonicalizeOutputStream(out1, ctype, ct_enc);
		// write this body part
		super.writeTo(ccos);
		return;
	    }

	    // return the Digest algorithm instance
	    MessageDigest md;
	    // The digest algorithm must match the signer's. A missing implementation is rethrown as
	    // the unchecked InternalErrorException.
	    md = MessageDigest.getInstance(signer.digestAlgorithm
		    .getImplementationName());

	    // if the content is multipart use out. This writes the headers and
	    // digest the bodyparts of the multipart for which an instance of
	    // SMimeBodyPart
	    // is returned.
	    if (ctype != null && ctype.startsWith("multipart")) {
		// The digest stream sits above the buffer, so it sees every byte as written, whether or
		// not the buffer has been flushed.
		super.writeTo(new DigestOutputStream(new BufferedOutputStream(
			out), md));
	    } else {
		// return the string representation of the
		// Content-Transfer-Encoding attribute
		String ct_enc = this.getEncoding();
		// initialize DigestOutputStream with the defined message digest
		DigestOutputStream dout = new DigestOutputStream(
			new BufferedOutputStream(out), md);
		// write argument to the defined output stream
		OutputStream ccos = SMimeParameters.canonicalizer
			.canonicalizeOutputStream(dout, ctype, ct_enc);
		// write this body part
		super.writeTo(ccos);
	    }

	    // compute the digest of the message digest algorithm
	    byte[] digest = md.digest();
	    // set message digest in signed data
	    signer.setMessageDigest(signer.digestAlgorithm, digest);
	} catch (NoSuchAlgorithmException e) {
	    throw new InternalErrorException(e);
	}
    }

    /**
     * constructor
     */
    public SMimeBodyPart(DataHandler dh, JMailSMimeSigned signer) {
	super();
	this.signer = signer;
	// The handler is assigned directly rather than through setDataHandler.
	super.dh = dh;
    }

    /**
     * constructor
     */
    public SMimeBodyPart(InternetHeaders headers, byte[] content)
	    throws MessagingException {
	super(headers, content);
    }

    /**
     * constructor
     */
    public SMimeBodyPart() {
	super();
    }

}
