package iaik.smime;

import iaik.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * Smime PKCS#10 message.
 * <p>
 * Used for certificate request message.
 */
public class PKCS10Content {

    /**
     * enclosed mime message
     */
    MimeMessage message = null;

    /**
     * content type
     */
    ContentType contentType;

    /**
     * additional headers: encoding
     */
    String encoding;

    /*
     * data handler
     */
    DataHandler dataHandler;

    CertificateRequest certRequest = null;

    /**
     * debug flag
     */
    private static boolean debugMode = DebugCMS.getDebugMode()
	    && PKCS10Content.debugMode;

    /**
     * Writes the certificate request to the specified output stream.
     * 
     * @param out
     *            OutputStream to write to
     * @exception IOException
     *                if writing fails.
     */
    public void writeTo(OutputStream out) throws MessagingException, IOException {
	// This requires a certificate request, set either through setCertRequest or by the DataSource
	// constructor.
	certRequest.writeTo(out);
    }

    /**
     * Set headers for this PKCS#10 content object.
     */
    public void setHeaders(Message message) {
	try {
	    // These headers belong to the outer part: an attachment named smime.p10 in Base64.
	    // MessagingException is rethrown unchecked.
	    message.setDisposition("attachment");
	    message.setFileName("smime.p10");
	    message.addHeader("Content-Transfer-Encoding", "base64");
	} catch (MessagingException e) {
	    throw new InternalErrorException(e);
	}
    }

    /**
     * Get the certRequest.
     */
    public CertificateRequest getCertRequest() {
	return certRequest;
    }

    /**
     * Set the certRequest.
     */
    public void setCertRequest(CertificateRequest certRequest) {
	this.certRequest = certRequest;
    }

    /**
     * Get content type.
     * 
     * @return String
     */
    public String getContentType() {
	return contentType.toString();
    }

    /**
     * Constructor.
     * 
     * @param ds
     *            the data source supplying the certificate request.
     * @exception IOException
     *                if the certificate request cannot be parsed, or reading
     *                data fails
     */
    public PKCS10Content(DataSource ds) throws IOException {
	// this() runs first so the content type is set even before parsing.
	this();
	InputStream in = ds.getInputStream();
	try {
	    certRequest = new CertificateRequest(in);
	} catch (PKCSParsingException e) {
	    // A parse failure is reported as an IOException with the same message.
	    throw new IOException(e.getMessage());
	} finally {
	    in.close();
	}
    }

    /**
     * Constructor.
     */
    public PKCS10Content() {
	// Gives application/<pkcs10MimeSubtype> with name=smime.p10.
	contentType = new ContentType("application",
		SMimeParameters.pkcs10MimeSubtype, null);
	contentType.setParameter("name", "smime.p10");
    }
}
