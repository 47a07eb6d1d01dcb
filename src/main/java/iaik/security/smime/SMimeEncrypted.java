package iaik.security.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.EncryptedContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.security.random.SecRandom;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * PKCS#7 EnvelopedData stream for S/MIME messages.
 * The content is encrypted with a generated symmetric key (RC2-CBC,
 * DES-EDE3-CBC or DES-CBC), which is encrypted for each recipient.
 * A receiving party can decrypt the symmetric key using its private key.
 */
public class SMimeEncrypted extends EnvelopedDataStream  {

  /** 
   * Write prepared S/MIME enveloped data using the given block size.
   * @param os the stream to write to.
   * @param block_size the block size in bytes.
   */
  public void writeTo (OutputStream os, int block_size)
  throws IOException {
    this.block_size = block_size;
    try {
      DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), os);
    } catch (PKCSException ex) {
      throw new IOException(ex.toString());
    }
  }
  
  /** 
   * Write prepared S/MIME enveloped data using a block size of 2048 bytes.
   * @param os the stream to write to.
   */
  public void writeTo (OutputStream os)
  throws IOException {
    writeTo (os, 2048);
  }
  
  /**
   * Get this type as ASN1 object.
   * @exception PKCSException if some error occurs.
   */
  public ASN1Object toASN1Object() throws PKCSException {
    if (block_size < 0) block_size = 2048;
    return (toASN1Object(block_size));
  }
  
  /**
   * Get the DER encoding of this enveloped data wrapped in a ContentInfo.
   */
  public byte[] toByteArray() 
  throws SMimeException {
    try {
      return DerCoder.encode(new ContentInfoStream(this).toASN1Object());
    } catch (PKCSException ex) {
      throw new SMimeException(ex.toString());
    }
  }

  public AlgorithmID getEncryptionAlgorithm() {
    return (encrypted_content_info.getContentEncryptionAlgorithm());
  }
  
  /** 
   * Generate symmetric key and set up the content encryption cipher.
   * @param contentEncryptionAlgorithm the content encryption algorithm.
   * @param keySize the key size, only used for rc2.
   * @exception NoSuchAlgorithmException if no instance of encryption
   * algorithm is available.
   */
  private void initSymmetricKey (AlgorithmID contentEncryptionAlgorithm, int keySize)
    throws NoSuchAlgorithmException {
    // rc2ParameterVersion values: 160 = 40 bit, 120 = 64 bit, 58 = 128 bit
    int rc2ParameterVersion = 58;
    SecureRandom random = SecRandom.getDefault();
    
    String implementationName = contentEncryptionAlgorithm.getImplementationName();
    KeyGenerator keyGenerator = KeyGenerator.getInstance(
      implementationName.substring(0, implementationName.indexOf('/')));
    if (contentEncryptionAlgorithm.equals(AlgorithmID.rc2_CBC)) {
      switch (keySize) {
        case 40: rc2ParameterVersion = 160;break;
        case 64: rc2ParameterVersion = 120;break;
        default: rc2ParameterVersion = 58;keySize = 128;break;
      }
      keyGenerator.init(keySize);
    }
    symmetric_key = keyGenerator.generateKey();

    byte[] initializationVector = new byte[8];
    random.nextBytes(initializationVector);

    AlgorithmParameterSpec encryptionParameters;
    if (contentEncryptionAlgorithm.equals(AlgorithmID.rc2_CBC)) {
      // set rc2 algorithm parameters
      ConstructedType parameters = new SEQUENCE();
      parameters.addComponent(new INTEGER(rc2ParameterVersion));
      parameters.addComponent(new OCTET_STRING(initializationVector));
      contentEncryptionAlgorithm.setParameter(parameters);
      encryptionParameters = new RC2ParameterSpec(
        keySize, initializationVector);
    } else if (contentEncryptionAlgorithm.equals(AlgorithmID.des_EDE3_CBC)) {
      contentEncryptionAlgorithm.setParameter(new OCTET_STRING(initializationVector)); 
      encryptionParameters = new IvParameterSpec(initializationVector);
    } else if (contentEncryptionAlgorithm.equals(AlgorithmID.des_CBC)) { 
      contentEncryptionAlgorithm.setParameter(new OCTET_STRING(initializationVector)); 
      encryptionParameters = new IvParameterSpec(initializationVector);
    } else {
      throw new NoSuchAlgorithmException("No implementation for: " + 
        contentEncryptionAlgorithm.getName());
    }
    // setup encryption cipher
    try {
      encrypted_content_info.setupCipher(
        contentEncryptionAlgorithm, symmetric_key, encryptionParameters);
    } catch (InvalidKeyException ex) {
      throw new InternalErrorException(ex);
    } catch (InvalidAlgorithmParameterException aex) {
      throw new InternalErrorException(aex);
    }
  }
  
  // ================== S/MIME methods ======================
  
  /** 
   * Add a recipient given by its X.509 certificate to this enveloped data object.
   * @param recipientCert the recipients X.509 certificate.
   * @param keyEncryptionAlgorithm the encryption algorithm to use for 
   *  encrypting symmetric key.
   */
  public void addRecipient (X509Certificate recipientCert, AlgorithmID keyEncryptionAlgorithm)
  throws NoSuchAlgorithmException, SMimeException {
    RecipientInfo recInfo = new RecipientInfo(
      recipientCert, keyEncryptionAlgorithm);
    try {
      recInfo.encryptKey(symmetric_key);
    } catch (PKCSException ex) {
      throw new SMimeException("Error encrypting symmetric key!");
    }
    addRecipientInfo(recInfo);
  }

  /** 
   * Decrypt the symmetric key contained in this enveloped data object
   * with a recipients private key.
   * @param recipientPrivateKey the recipients private key used to decrypt the symmetric key.
   * @param number the number of the recipients info in the array of recipient 
   * infos. This information can be get by the getRecipientInfoIndex method or
   * by the method call getRecipientInfos() and iterating over this array
   * to get that recipient info corresponding to the
   * recipients certificate.
   * @return the key size of the key actually used for content
   * encryption.
   * @exception InvalidKeyException the given key is invalid.
   * @exception SMimeException if some error occurs.
   * @see #getRecipientInfoIndex
   */
  public int decryptSymmetricKey (PrivateKey recipientPrivateKey, int number)
  throws InvalidKeyException, SMimeException {
    try {
      Key symmetricKey = ((RecipientInfo)recipient_infos.
        elementAt(number)).decryptKey(recipientPrivateKey);
      int keySize = 0;
      AlgorithmParameterSpec rc2ParameterSpec = null;
      AlgorithmParameterSpec ivSpec = null;

      AlgorithmID contentEncryptionAlgorithm = 
        encrypted_content_info.getContentEncryptionAlgorithm();
      if (contentEncryptionAlgorithm.equals(AlgorithmID.rc2_CBC)) { 
        keySize = symmetricKey.getEncoded().length * 8;
        int effectiveKeybits = 32;
        ASN1Object rc2parameter = 
          contentEncryptionAlgorithm.getParameter();
        try {

        int rc2ParameterVersion = ((BigInteger)
          rc2parameter.getComponentAt(0).getValue()).intValue();
        switch (rc2ParameterVersion) {
          case 160:
            effectiveKeybits = 40;
            break;
          case 120:
            effectiveKeybits = 64;
            break;
          case 58:
            effectiveKeybits = 128;
            break;
          default:
            throw new SMimeException("Invalid rc2ParameterVersion " +
              rc2ParameterVersion + " for S/Mime!");
        }
        rc2ParameterSpec = 
          new RC2ParameterSpec(effectiveKeybits, 
            (byte[])rc2parameter.getComponentAt(1).getValue());
        } catch (CodingException ce) {
          throw new SMimeException("Unable to parse algorithm parameters!");
        }
      } else if (contentEncryptionAlgorithm.equals(AlgorithmID.des_EDE3_CBC)) { 
        keySize = 168; 
        ASN1Object cbcParameters =
          contentEncryptionAlgorithm.getParameter();

        ivSpec = new IvParameterSpec((byte[])cbcParameters.getValue());
      }  else if (contentEncryptionAlgorithm.equals(AlgorithmID.des_CBC)) {
    	  keySize = 56; 
        ASN1Object cbcParameters =
          contentEncryptionAlgorithm.getParameter();
        ivSpec = new IvParameterSpec((byte[])cbcParameters.getValue());
      } else {
        throw new SMimeException("Unknown encryption algorithm: " + 
          contentEncryptionAlgorithm.getName());
      }
      encrypted_content_info.setupCipher(symmetricKey, 
          (rc2ParameterSpec==null) ? ivSpec : rc2ParameterSpec);
      return (keySize);
    } catch (InvalidKeyException ike) {
      throw ike;
    } catch (Exception ex) {
      throw new SMimeException("Unable to decrypt symmetric key.");
    }
  }
  
  /**
   * Get recipient info index. This method returns the index of the info
   * which contains the data which corresponds to the given certificate.
   * @param signerCertificate the certificate of the signers
   *  certificate that corresponds to the recipient.
   * @return index of the info which
   *  contains the data, which corresponds to the given certificate or
   *  -1 if there is no such info.
   */
  public int getRecipientInfoIndex (X509Certificate signerCertificate) {
    IssuerAndSerialNumber issuerAndSerialNumber;
    int index = -1;
    for (Enumeration enumeration = recipient_infos.elements(); 
    enumeration.hasMoreElements();) {
      index++;
      issuerAndSerialNumber = 
        ((RecipientInfo)enumeration.nextElement()).getIssuerAndSerialNumber();
      if ((issuerAndSerialNumber != null) && (issuerAndSerialNumber.isIssuerOf(signerCertificate)))
        return (index);
    }
    return -1;
  }

  /**
   * Parse S/MIME enveloped data and store it in this object.
   * @param inputStream the InputStream to read from.
   * @exception IOException if some error occurs.
   */
  public void decode (InputStream inputStream) throws IOException {
    if (! (inputStream instanceof DerInputStream)) {
      inputStream = new DerInputStream(inputStream);
    }
    DerInputStream seq = 
      ((DerInputStream)inputStream).readSequence();
    // read the object id of the contained data
    if (!seq.readObjectID().equals(ObjectID.pkcs7_envelopedData))
        throw new IOException("Content type not EnvelopedData!");
    DerInputStream contextSpecific = seq.readContextSpecific();
    
    try {
      super.decode(contextSpecific);
    } catch (PKCSParsingException ex) {
      throw new IOException(("Error parsing enveloped data!"));
    }
  }

  /** 
   * Parses and decodes the S/MIME enveloped data content given by
   * the InputStream.
   */
  public SMimeEncrypted (InputStream inputStream)
  throws IOException {
    this.decode(inputStream);
  }

  /** 
   * Constructor.
   * Initialises the symmetric message key for content encryption.
   * @param inputStream inputStream holding the data to be encrypted.
   * @param contentEncryptionAlgorithm the content encryption algorithm.
   * @param keySize in case of rc2 the keySize must be 128, 64 or 40 bit.
   * @exception NoSuchAlgorithmException if algorithms used are not supported.
   */
  public SMimeEncrypted (InputStream inputStream, AlgorithmID contentEncryptionAlgorithm, int keySize)
    throws NoSuchAlgorithmException {
    // initialize encrypted content info
    encrypted_content_info = new EncryptedContentInfoStream(
      ObjectID.pkcs7_data, inputStream);
    
    initSymmetricKey(contentEncryptionAlgorithm, keySize);

  }

  /** 
   * Constructor.
   * @param data data to be encrypted.
   * @param contentEncryptionAlgorithm the content encryption algorithm.
   * @param keySize in case of rc2 the keySize must be 128, 64 or 40 bit.
   * @exception NoSuchAlgorithmException if algorithms used are not supported.
   */
  public SMimeEncrypted (byte[] data, AlgorithmID contentEncryptionAlgorithm, int keySize)
    throws NoSuchAlgorithmException {
    this(new ByteArrayInputStream(data), contentEncryptionAlgorithm, keySize);
  }
}
