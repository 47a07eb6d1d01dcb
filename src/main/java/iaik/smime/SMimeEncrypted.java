package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This class implements the EnvelopedData CMS type.
 */
public class SMimeEncrypted extends EnvelopedDataStream {

    /**
     * debug flag
     */
    private static boolean debugMode = DebugCMS.getDebugMode()
	    && SMimeEncrypted.debugMode;

    /**
     * Writes this EnvelopedData, wrapped in a ContentInfo, to the specified
     * output stream.
     * 
     * @param out
     *            the output stream to write to.
     * @param blockSize
     *            the block size used when encoding the content.
     * @exception IOException
     *                if an error occurs while writing to the output stream or
     *                some conversion problems.
     */
    public void writeTo(OutputStream out, int blockSize) throws IOException {
	// Stored so that toASN1Object encodes with this block size.
	this.blockSize_ = blockSize;
	try {
	    // The EnvelopedData is wrapped in a ContentInfo. A CMSException becomes an IOException
	    // with its text.
	    DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), out);
	} catch (CMSException ex) {
	    throw new IOException(ex.toString());
	}
    }

    /**
     * Writes this EnvelopedData to the specified output stream.
     * 
     * @param out
     *            the output stream to write to.
     * @exception IOException
     *                if an error occurs while writing to the output stream or
     *                some conversion problems.
     */
    public void writeTo(OutputStream out) throws IOException {
	writeTo(out, 2048);
    }

    /**
     * Returns the ASN.1 representation of this EnvelopedData, using a block
     * size of 2048 if none has been set.
     * 
     * @return the ASN.1 representation of this object
     * @exception CMSException
     *                if encoding fails.
     */
    public ASN1Object toASN1Object() throws CMSException {
	// A negative block size means unset and becomes 2048. Zero is kept as given.
	if (blockSize_ < 0) {
	    blockSize_ = 2048;
	}
	return toASN1Object(blockSize_);
    }

    /**
     * Returns the current encryption algorithm.
     * 
     * @return AlgorithmID
     */
    public AlgorithmID getEncryptionAlgorithm() {
	return encryptedContentInfo_.getContentEncryptionAlgorithm();
    }

    /**
     * Adds an additional recipient for the given certificate and key
     * encryption algorithm, encrypting the symmetric key for it.
     * 
     * @param recipientCert
     *            X509Certificate
     * @param keyEncryptionAlgorithm
     *            AlgorithmID
     */
    public void addRecipient(X509Certificate recipientCert,
	    AlgorithmID keyEncryptionAlgorithm) throws SMimeException {
	// The current content-encryption key is encrypted for the new recipient before the info is
	// added. If encryption fails, nothing is added.
	RecipientInfo ri = new iaik.cms.KeyTransRecipientInfo(recipientCert,
		keyEncryptionAlgorithm);
	try {
	    ri.encryptKey(symmetricKey_);
	} catch (CMSException e) {
	    // The cause's message is not kept.
	    throw new SMimeException("Error encrypting symmetric key!");
	}
	addRecipientInfo(ri);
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
	try {
	    super.setupCipher(privateKey, cert);
	} catch (InvalidKeyException e) {
	    // InvalidKeyException is rethrown as is, so callers can tell a wrong key from other
	    // failures. Everything else becomes SMimeException.
	    throw e;
	} catch (Exception e) {
	    throw new SMimeException("Key/content decryption error: "
		    + e.getMessage());
	}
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
	try {
	    super.setupCipher(privateKey, keyId);
	} catch (InvalidKeyException e) {
	    throw e;
	} catch (Exception e) {
	    throw new SMimeException("Key/content decryption error: "
		    + e.getMessage());
	}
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
	try {
	    super.setupCipher(privateKey, index);
	} catch (InvalidKeyException e) {
	    throw e;
	} catch (Exception e) {
	    throw new SMimeException("Key/content decryption error: "
		    + e.getMessage());
	}
    }

    /**
     * Get the corresponding recipient info index.
     * 
     * @param cert
     *            the recipient's certificate
     */
    public int getRecipientInfoIndex(X509Certificate cert) {
	Enumeration e = recipientInfos_.elements();
	// The index is the position in recipientInfos_, and the first match wins. A match on the third
	// element returns 2, and no match returns -1.
	int index = -1;
	while (e.hasMoreElements()) {
	    index++;
	    if (((RecipientInfo) e.nextElement())
		    .isRecipientInfoFor(cert) != null) {
		return index;
	    }
	}
	return -1;
    }

    /**
     * Decode my body from the ASN.1 encoded data read from the input stream.
     * 
     * @param inStream
     *            the InputStream to read from.
     * @exception IOException
     *                if the given inputstream contains an invalid ASN.1/CMS
     *                type, or reading from it fails
     */
    public void decode(InputStream inStream) throws IOException {
	DerInputStream in;
	// An existing DerInputStream is reused rather than wrapped again.
	if (inStream instanceof DerInputStream) {
	    in = (DerInputStream) inStream;
	} else {
	    in = new DerInputStream(inStream);
	}
	// This expects ContentInfo: a SEQUENCE of the content-type OID and the context-specific
	// content. Any OID other than envelopedData is rejected.
	DerInputStream content = in.readSequence();
	ObjectID objectID = content.readObjectID();
	if (!objectID.equals(iaik.asn1.ObjectID.cms_envelopedData)) {
	    throw new IOException("Content type not EnvelopedData!");
	}
	DerInputStream data = content.readContextSpecific();
	try {
	    super.decode(data);
	} catch (CMSParsingException e) {
	    // Parse errors lose their detail and surface as IOException.
	    throw new IOException("Error parsing enveloped data!");
	}
    }

    /**
     * Constructor.
     * 
     * @param data
     *            the enveloped data encoded in DER format, in an InputStream.
     * @exception IOException
     *                if not a valid DER encoded EnvelopedData object available
     *                from inputstream, or reading data fails
     */
    public SMimeEncrypted(InputStream data) throws IOException {
	// The constructor decodes at once, so a malformed stream fails construction.
	decode(data);
    }

    /**
     * Constructor.
     * 
     * @param inputStream
     *            the InputStream with access to the data to be encrypted.
     * @param algorithm
     *            the AlgorithmID specifying the algorithm used for the
     *            encryption.
     * @param keySize
     *            the size of the key for those algorithms requiring the keysize
     *            as input.
     * @exception NoSuchAlgorithmException
     *                if the given encryption algorithm is not supported.
     */
    public SMimeEncrypted(InputStream inputStream, AlgorithmID algorithm,
	    int keySize) throws NoSuchAlgorithmException {
	// This sets up an instance for encryption. A key size of 0 is passed through as given.
	super(inputStream, algorithm, keySize);
    }
}
