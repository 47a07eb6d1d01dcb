package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * PKCS#7 enveloped-data mime type object.
 */
public class EncryptedContent {

    /**
     * symmetric encryption algorithm
     */
    AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;

    /**
     * keysize - used by some algorithms
     */
    int keySize;

    /**
     * is smime encrypted
     */
    SMimeEncrypted encryptedData;

    /**
     * data handler
     */
    DataHandler dataHandler;

    /**
     * content type
     */
    ContentType contentType;

    /**
     * additional headers: encoding
     */
    String encoding;

    /**
     * additional headers: contentTransferEncoding
     */
    String contentTransferEncoding;

    /**
     * recipients
     */
    Vector recipients;

    /**
     * enclosed mime message
     */
    MimeMessage message;

    /**
     * debug flag
     */
    private static boolean debugMode = DebugCMS.getDebugMode()
	    && EncryptedContent.debugMode;

    /**
     * signed content - if application/pkcs7-signature is used at inner
     * multipart
     */
    SignedContent signedContent;

    /**
     * Writes this enveloped data to the specified output stream.
     * 
     * @param out
     *            OutputStream to write to
     * @exception IOException
     *                if output stream can not be written to
     */
    public void writeTo(OutputStream out) throws MessagingException,
	    IOException {
	// Nothing can be written until content has been set through a data handler.
	if (dataHandler == null) {
	    throw new MessagingException(
		    "Cannot send message! No data handler available!");
	}

	OutputStream mos = null;
	InputStream mis = null;
	boolean messageReused = false;

	String cType = dataHandler.getContentType();
	if (cType.startsWith("message")) {
	    Object content = dataHandler.getContent();
	    if (content instanceof MimeMessage) {
		// this can save work in some special cases, where the
		// content is already a mime message
		message = (MimeMessage) content;
		message.saveChanges(); // update the Message-ID header field
		messageReused = true;
	    }
	}

	if (!messageReused) {
	    message = new MimeMessage((Session) null);
	    // set the mime message's data handler and update headers
	    message.setDataHandler(dataHandler);

	    /*
	     * For the top-level entity, CA MUST NOT send Content-Transfer-
	     * Encoding headers with values other than "8bit", "7bit", or
	     * "binary" for S/MIME messages with Content-Type of message/rfc822
	     * or message/partial. For multipart/signed MIME message,
	     * Content-Transfer-Encoding header value MUST be "7bit".
	     */
	    if (contentTransferEncoding != null
		    && !(cType.startsWith("message") || cType
			    .startsWith("multipart"))) {
		// The transfer encoding is applied only to non-message, non-multipart content, in line
		// with the rule quoted above.
		message.setHeader("Content-Transfer-Encoding",
			contentTransferEncoding);
	    }

	    // update headers if smime signed
	    if ((signedContent != null) && (signedContent.opaque)) {
		// Only opaque signed content adds its own headers here.
		signedContent.setHeaders(message);
	    }

	    // save changes
	    message.saveChanges();
	    // remove Message-ID and Mime-Version headers, leave any others
	    message.removeHeader("Message-ID");
	    // The removal must follow saveChanges, which would otherwise add these headers again.
	    message.removeHeader("Mime-Version");
	}

	// write the message into a pipe
	mos = new PipedOutputStream();
	// The message is serialized by MessageWriter into one end of the pipe while this thread reads
	// the other end during encryption.
	mis = new PipedInputStream((PipedOutputStream) mos);
	new MessageWriter(message, mos).start();

	try {
	    encryptedData = new SMimeEncrypted(mis, encryptionAlgorithm,
		    keySize);
	    // Recipients are used in the order they were added. An empty list yields no RecipientInfo
	    // at all.
	    RecipientInfo[] recipientInfos = new RecipientInfo[recipients
		    .size()];
	    recipients.copyInto(recipientInfos);
	    encryptedData.setRecipientInfos(recipientInfos);
	    encryptedData.writeTo(out);
	} catch (Exception e) {
	    // Any failure is wrapped, keeping only the text of the original exception.
	    throw new MessagingException(e.toString());
	} finally {
	    // close input stream
	    if (mis != null) {
		// The reading end is closed even when encryption fails, so the writer does not keep
		// writing into an abandoned pipe.
		mis.close();
	    }
	}
    }

    /**
     * Set the Content-Transfer-Encoding header field in enclosed contents
     */
    public void setContentContentTransferEncoding(
	    String contentTransferEncoding) {
	/*
	 * For the top-level entity, CA MUST NOT send Content-Transfer- Encoding
	 * headers with values other than "8bit", "7bit", or "binary" for S/MIME
	 * messages with Content-Type of message/rfc822 or message/partial. For
	 * multipart/signed MIME message, Content-Transfer-Encoding header value
	 * MUST be "7bit".
	 */
	this.contentTransferEncoding = contentTransferEncoding;
    }

    /**
     * Returns the current encryption algorithm.
     * 
     * @return AlgorithmID
     */
    public AlgorithmID getEncryptionAlgorithm() {
	return encryptionAlgorithm;
    }

    /**
     * Sets the current encryption algorithm and key size.
     * 
     * @param algorithm
     *            AlgorithmID
     * @param keySize
     *            key size
     */
    public void setEncryptionAlgorithm(AlgorithmID algorithm, int keySize) {
	encryptionAlgorithm = algorithm;
	this.keySize = keySize;
    }

    /**
     * Adds an additional recipient.
     * 
     * @param recipientInfo
     *            RecipientInfo
     */
    public void addRecipient(RecipientInfo recipientInfo) {
	// Recipients added here are only used by the next writeTo. They do not change an already
	// parsed enveloped data.
	recipients.addElement(recipientInfo);
    }

    /**
     * Adds an additional recipient for the given certificate and key
     * encryption algorithm.
     * 
     * @param recipientCert
     *            X509Certificate
     * @param keyEncryptionAlgorithm
     *            AlgorithmID
     */
    public void addRecipient(X509Certificate recipientCert,
	    AlgorithmID keyEncryptionAlgorithm) {

	recipients.addElement(new KeyTransRecipientInfo(recipientCert,
		keyEncryptionAlgorithm));
    }

    /**
     * Returns the unencrypted inputstream.
     * 
     * @exception IOException
     *                if a read operation on the underlying data source fails
     */
    public InputStream getContentInputStream() throws IOException {
	try {
	    if (dataHandler == null) {
		dataHandler = getDataHandler();
	    }
	    // Content set through setContent or setDataHandler leaves message null until writeTo has
	    // run, so this call fails for it.
	    if (message == null) {
		throw new IOException("No message to read!");
	    }

	    /*
	     * get the unencrypted stream of the message: the
	     * dataHandler.getInputStream method has not been used because it
	     * does not return the unencrypted stream
	     */
	    OutputStream mos = new PipedOutputStream();
	    InputStream mis = new PipedInputStream((PipedOutputStream) mos);
	    // Every call starts a new writer over the same message and returns an independent stream.
	    new MessageWriter(message, mos).start();
	    return mis;
	} catch (Exception e) {
	    throw new IOException(e.getMessage());
	}
    }

    /**
     * Returns the unencrypted inputstream.
     * 
     * @exception IOException
     *                if a read operation on the underlying data source fails
     */
    public InputStream getInputStream() throws MessagingException, IOException {
	// if a datahandler exists
	if (dataHandler == null) {
	    // try to get one
	    getDataHandler();
	    // getDataHandler stores the handler in the field. Null means there is no parsed enveloped
	    // data or no decrypted stream.
	    if (dataHandler == null) {
		return null;
	    }
	}

	/*
	 * The stream return by the datahandler is neither the plain content nor
	 * the canonicalized one.
	 */

	return dataHandler.getInputStream();
    }

    /**
     * Returns the data handler of the decrypted content.
     * 
     * @exception MessagingException
     *                if the decrypted message cannot be parsed
     */
    public DataHandler getDataHandler() throws MessagingException {
	// Parsing happens only once. Later calls return the cached handler.
	if ((dataHandler == null) && (encryptedData != null)) {
	    // get the encrypted data's inputstream
	    InputStream is = encryptedData.getInputStream();
	    if (is != null) {
		message = new MimeMessage((Session) null, is);
		dataHandler = message.getDataHandler();
	    }
	}
	return dataHandler;
    }

    /**
     * Get the content (JavaMail).
     * 
     * @exception IOException
     *                if a read operation on the underlying data source fails
     */
    public Object getContent() throws MessagingException, IOException {
	if (dataHandler == null) {
	    // try to get one
	    getDataHandler();
	    if (dataHandler == null) {
		return null;
	    }
	}
	return dataHandler.getContent();
    }

    /**
     * Set headers for this enveloped content object.
     */
    public void setHeaders(Message message) {
	try {
	    // These headers belong to the outer part: an attachment named smime.p7m in Base64.
	    // MessagingException is rethrown unchecked so callers need not declare it.
	    message.setDisposition("attachment");
	    message.setFileName("smime.p7m");
	    message.addHeader("Content-Transfer-Encoding", "base64");
	} catch (MessagingException e) {
	    throw new InternalErrorException(e);
	}
    }

    /**
     * Decrypt symmetric key.
     * 
     * @param privateKey
     *            the private key needed to decrypt the content encryption key.
     * @param cert
     *            the certificate of the private key.
     * @exception InvalidKeyException
     *                The privateKey does not match to the issuer or serial
     *                number in one of the KeyTransRecipientInfo objects.
     * @exception SMimeException
     *                if decrypting cannot be initialized.
     */
    public void decryptSymmetricKey(Key privateKey, X509Certificate cert)
	    throws InvalidKeyException, SMimeException {
	// Key decryption is only possible on content built from received enveloped data.
	if (encryptedData == null) {
	    throw new SMimeException(
		    "Cannot decrypt key; no EnvelopedData included");
	}
	encryptedData.decryptSymmetricKey(privateKey, cert);
    }

    /**
     * Decrypt symmetric key.
     * 
     * @param privateKey
     *            the private key needed to decrypt the content encryption key.
     * @param keyId
     *            the identifier of the key.
     * @exception InvalidKeyException
     *                The privateKey does not match to the issuer or serial
     *                number in one of the KeyTransRecipientInfo objects.
     * @exception SMimeException
     *                if decrypting cannot be initialized.
     */
    public void decryptSymmetricKey(Key privateKey, KeyIdentifier keyId)
	    throws InvalidKeyException, SMimeException {
	if ((encryptedData == null)) {
	    throw new SMimeException(
		    "Cannot decrypt key; no EnvelopedData included");
	}
	encryptedData.decryptSymmetricKey(privateKey, keyId);
    }

    /**
     * Decrypt symmetric key.
     * 
     * @param privateKey
     *            the private key needed to decrypt the content encryption key.
     * @param index
     *            the index in the RecipientInfo SetOf object to which the
     *            private key corresponds.
     * @exception InvalidKeyException
     *                The privateKey does not match to the issuer or serial
     *                number in one of the KeyTransRecipientInfo objects.
     * @exception SMimeException
     *                if decrypting cannot be initialized.
     */
    public void decryptSymmetricKey(Key privateKey, int index)
	    throws InvalidKeyException, SMimeException {
	if ((encryptedData == null)) {
	    throw new SMimeException(
		    "Cannot decrypt key; no EnvelopedData included");
	}
	encryptedData.decryptSymmetricKey(privateKey, index);
    }

    /**
     * Get the corresponding recipient info index. This may return -1 !
     * 
     * @param cert
     *            the recipient's certificate
     */
    public int getRecipientInfoIndex(X509Certificate cert) {
	if (encryptedData != null) {
	    // Returns -1 when nothing has been parsed yet or no RecipientInfo matches.
	    return encryptedData.getRecipientInfoIndex(cert);
	}
	return -1;
    }

    /**
     * Get this enveloped data's RecipientInfos.
     * 
     * @return the RecipientInfos of this enveloped data
     */
    public RecipientInfo[] getRecipientInfos() {
	if (encryptedData != null) {
	    return encryptedData.getRecipientInfos();
	}
	// Before any enveloped data exists, the locally added recipients are returned.
	return (RecipientInfo[]) Util.toArray(recipients);
    }

    /**
     * set a multipart as content.
     * 
     * @param multiPartContent
     *            MimeMultipart
     */
    public void setContent(Multipart multiPartContent) {
	// The data handler takes its MIME type from the multipart itself.
	setDataHandler(new DataHandler(multiPartContent, multiPartContent
		.getContentType()));
    }

    /**
     * Set the text.
     * 
     * @param content
     *            String
     */
    public void setText(String content) {
	setDataHandler(new DataHandler(content, "text/plain"));
    }

    /**
     * Set any object as content.
     * 
     * @param content
     *            Object
     * @param contentType
     *            String
     */
    public void setContent(Object content, String contentType) {
	setDataHandler(new DataHandler(content, contentType));
	// Signed content placed inside enveloped data is marked as encapsulated. Its encoding is
	// Base64 when opaque, else 7bit.
	if (content instanceof SignedContent) {
	    signedContent = (SignedContent) content;
	    signedContent.encapsulated = true; // encapsulated
	    if (signedContent.opaque) {
		encoding = "base64";
	    } else {
		encoding = "7bit";
	    }
	}
    }

    /**
     * Set content from data handler.
     * 
     * @param dh
     *            DataHandler
     */
    public void setDataHandler(DataHandler dh) {
	dataHandler = dh;
    }

    /**
     * Get content type.
     * 
     * @return String
     */
    public String getContentType() {
	// Every constructor goes through the no-argument one, so contentType is never null here.
	return contentType.toString();
    }

    /**
     * Sets the smime-type parameter to enveloped-data.
     */
    public void setSMimeType() {
	contentType.setParameter("smime-type", "enveloped-data");
    }

    /**
     * Constructor.
     * 
     * @param ds
     *            the data source supplying the enveloped data encoded in DER
     *            format.
     * @exception IOException
     *                if not a valid DER encoded EnvelopedData object available
     *                from inputstream, or reading data fails
     */
    public EncryptedContent(DataSource ds) throws IOException {
	this();
	// this() runs first to set up the content type and recipient list. The parsed algorithm then
	// replaces the default.
	encryptedData = new SMimeEncrypted(ds.getInputStream());
	encryptionAlgorithm = encryptedData.getEncryptionAlgorithm();
    }

    /**
     * Constructor wrapping a smime signed content.
     */
    public EncryptedContent(SignedContent content) {
	this();
	// The wrapped signed content supplies the MIME type of the data handler.
	setContent(content, content.getContentType());
    }

    /**
     * Constructor.
     */
    public EncryptedContent() {
	// A key size of 0 is passed on unchanged to SMimeEncrypted when writing.
	keySize = 0;
	// Gives application/<pkcs7MimeSubtype> with name=smime.p7m.
	contentType = new ContentType("application",
		SMimeParameters.pkcs7MimeSubtype, null);
	contentType.setParameter("name", "smime.p7m");
	recipients = new Vector();
    }
}
