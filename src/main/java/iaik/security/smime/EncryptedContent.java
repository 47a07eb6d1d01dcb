package iaik.security.smime;

import com.solrator.toolkit.util.TransactionCounter;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * EncryptedContent used in S/Mime messages.
 */
public class EncryptedContent {
  String contentTransferEncoding;
  MimeMessage mimeMessage;
  
  String defaultEncoding;
  SignedContent signedContent;

  /**
   * The content type.
   */
  ContentType contentType;

  /**
   * The DataHandler holding the data of the message to send.
   */
  DataHandler dataHandler;
  
  /**
   * The enveloped data encapsulated in this S/Mime message.
   */
  SMimeEncrypted encrypted;
  
  /**
   * The Vector storing the recipient infos.
   */
  Vector recipients;
  
  /** 
   * The encryption algorithm used to encrypt the message.
   * The default value is AlgorithmID.des_EDE3_CBC.
   */
  AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;
  
  /** 
   * The key size used for encryption, which only has an effect on rc2 encryption.
   */
  int keySize;


  /**
  * write the encrypted object to the given OutputStream.
  * @param outStream the stream to write to.
  * @exception IOException if writing fails.
  */
  public void writeTo (OutputStream outStream)
  throws MessagingException, IOException {
    if (dataHandler == null)
      throw new MessagingException("Cannot send message! No data handler available!");
    String ctype = dataHandler.getContentType();
    boolean dataHandlerRdy = false;
    if (ctype.startsWith("message")) {
        Object content = dataHandler.getContent();
        if (content instanceof MimeMessage) {
          mimeMessage = (MimeMessage)content;
          mimeMessage.saveChanges();
          dataHandlerRdy = true;
        }
    }
    
    if (dataHandlerRdy == false) {
    mimeMessage = new MimeMessage((Session)null);
    mimeMessage.setDataHandler(dataHandler);
      // no transfer encoding header for message and multipart content
      if (contentTransferEncoding != null
          && !ctype.startsWith("message") && !ctype.startsWith("multipart")) {
        mimeMessage.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
      }
      if (signedContent != null) {
    	  if (signedContent.d==true) {
    		  signedContent.setHeaders(mimeMessage);
    	  }
      }
      mimeMessage.saveChanges();
      mimeMessage.removeHeader("Message-ID");
      mimeMessage.removeHeader("Mime-Version");
  }
    PipedOutputStream pipedOut = new PipedOutputStream();
    PipedInputStream signedMessage = new PipedInputStream(pipedOut);
    b writeThread = new b(mimeMessage, pipedOut);
    writeThread.start();
    
    try {
      encrypted = new SMimeEncrypted(signedMessage,
        encryptionAlgorithm, keySize);
      RecipientInfo[] recs = new RecipientInfo[recipients.size()];
      recipients.copyInto(recs);
      encrypted.setRecipientInfos(recs);
      encrypted.writeTo(outStream);
      SMIMECounter.getInstance().trigger(TransactionCounter.SMIME_ENCRYPTION);
    } catch (Exception ex) {
      throw new MessagingException(ex.toString());
    } finally {
      if (signedMessage != null)
        signedMessage.close();
    }
  }
  
  public void setContentContentTransferEncoding(String contentTransferEncoding) {
	  this.contentTransferEncoding = contentTransferEncoding;
  }
  /** 
   * Get the encryption algorithm used to encrypt the message.
   * This method can also be used to retrieve the ContentEncryptionAlgorithm
   * of a received EncryptedContentInfo.
  */
  public AlgorithmID getEncryptionAlgorithm () {
    if (encrypted == null)
      return encryptionAlgorithm;
    return encrypted.getEncryptionAlgorithm();
  }

  /** 
   * Set the encryption algorithm used to encrypt the message.
   * @param encryptionAlgorithm the encryption algorithm. The default value is 
   *  AlgorithmID.des_EDE3_CBC.
   * @param keySize the symmetric key length. This value only is only applicable for 
   *  RC2 algorithms (64 and 40 bit). Otherwise this parameter is ignored.
  */
  public void setEncryptionAlgorithm (AlgorithmID encryptionAlgorithm, int keySize) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.keySize = keySize;
  }
  
  /** 
   * Add a recipient given by its X.509 certificate to this object.
   * @param recipientCert the recipients X.509 certificate.
   * @param keyEncryptionAlgorithm the encryption algorithm to use for 
   *  encrypting symmetric key.
  */
  public void addRecipient (X509Certificate recipientCert, AlgorithmID keyEncryptionAlgorithm) {
    try {
      recipients.addElement(new RecipientInfo(recipientCert, keyEncryptionAlgorithm));
    } catch (NoSuchAlgorithmException nsae) {
      // an unsupported algorithm is ignored, the recipient is not added
    } 
  }

  public InputStream getContentInputStream()
  throws IOException {
    try {
      if (dataHandler == null) {
        dataHandler = getDataHandler();
      }
      if (mimeMessage == null) 
        throw new IOException("No message to read!");
    PipedOutputStream pipedOut = new PipedOutputStream();
    PipedInputStream signedMessage = new PipedInputStream(pipedOut);
    b writeThread = new b(mimeMessage, pipedOut);
    writeThread.start();
    return signedMessage;
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }

  public InputStream getInputStream ()
  throws MessagingException, IOException {
    if (dataHandler == null)
      getDataHandler();
    if (dataHandler == null)
      return null;
    return (dataHandler.getInputStream());
  }

  public DataHandler getDataHandler() throws MessagingException {
    if (dataHandler == null)
    {
      InputStream inStream = encrypted.getInputStream();
      if (inStream != null)
      {
        this.mimeMessage = new MimeMessage((Session)null, inStream);
        this.dataHandler = mimeMessage.getDataHandler();
      }
    }
    return (dataHandler);
  }

  /** 
   * Return the content as Java object, as provided by the data handler.
   * Returns null if no data handler is available.
   */
  public Object getContent () throws MessagingException, IOException {
    if (dataHandler == null)
      getDataHandler();
    if (dataHandler == null)
      return null;
    return dataHandler.getContent();
  }
  
  /** Set headers required in an encrypted smime message.
 * @param msg the message.
 */
public void setHeaders(Message msg) {
  try {
    msg.setDisposition(Part.ATTACHMENT);
    msg.setFileName("smime.p7m");
    msg.addHeader("Content-Transfer-Encoding", "base64");
  } catch (MessagingException ex) {
    throw new InternalErrorException(ex);
  }
}

  /**
   * Decrypt symmectic key with recipients private key.
   * @param privateKey the recipients private key used to decrypt the symmetric key.
   * @param index the index of the recipients info in the array of recipient 
   * infos. This information can be get by the getRecipientInfoIndex method.
   * @return the key size of the key actually used for content
   * encryption.
   * @exception InvalidKeyException if the key is invalid.
   * @exception SMimeException if some other error occurs.
   * @see #getRecipientInfoIndex
   */
  public int decryptSymmetricKey (PrivateKey privateKey, int index)
  throws InvalidKeyException, SMimeException {
    SMIMECounter.getInstance().trigger(TransactionCounter.SMIME_DECRYPTION);
    return encrypted.decryptSymmetricKey(privateKey, index);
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
    return encrypted.getRecipientInfoIndex(signerCertificate);
  }
  
  /** 
   * Get the recipient infos of this object.
   * These recipient infos contain the symmetric key in encrypted form
   * and information about the recipients certificate.
   * When the symmetric key contained in the enveloped data object is needed, 
   * one has to call the decryptSymmetricKey method with the recipients private 
   * key. The returned value of this method call gives the index of the actually
   * used recipient info in the array of recipient infos of this enveloped data 
   * object.
   * @return the recipient infos
   * @see #decryptSymmetricKey
  */
  public RecipientInfo[] getRecipientInfos () {
    return encrypted.getRecipientInfos();
  }
  
  /**
   * Set multipart content to send.
   * @param multiPart the multipart part.
   * @see #getDataHandler
   */
  public void setContent (Multipart multiPart) {
    setDataHandler(new DataHandler(multiPart, multiPart.getContentType()));
  }

  /**
   * Set message content to send.
   * @param text the text.
   * @see #getDataHandler
   */
  
  public void setText (String text) {
	    setDataHandler(new DataHandler(text, "text/plain"));
	  }

  /**
   * Set content object which is provided thru the given data handler.
   * @param content the content object.
   * @param type the type.
   * @see #getDataHandler
   */
  
  public void setContent (Object content, String type) {
    setDataHandler(new DataHandler(content, type));
    if (content instanceof SignedContent) {
       
    	this.signedContent = (SignedContent)content;
    	signedContent.e = true;
        if (signedContent.d==true) {
        		defaultEncoding = "base64";
        } else {
        	defaultEncoding = "7bit";
        }
    }
  }
  
  /**
   * Set data dataHandler which is used to retrieve the contents from.
   * @param dataHandler the data dataHandler.
   * @see #getDataHandler
   */
  public void setDataHandler (DataHandler dataHandler) {
    this.dataHandler = dataHandler;
  }
  
  /**
   * Returns the content type.
   */
  public String getContentType() {
    return (contentType.toString());
  }

  /**
   * Constructor for reading S/MIME data.
   * After decoding the data is in MIME format.
   * @param dataSource the DataSource containing the S/MIME data.
   * @exception IOException if some error occurs.
   */
  public EncryptedContent (DataSource dataSource)
  throws IOException  {
    this ();
    encrypted = new SMimeEncrypted(dataSource.getInputStream());
  }

  /**
   * Set the smime-type to enveloped-data.
   */
  public void setSMimeType () {
    contentType.setParameter("smime-type", "enveloped-data");
  }
  
  /**
   * Constructor.
   * @param multiPart the signed content to encrypt.
   */
  public EncryptedContent (SignedContent multiPart) {
    this ();
    setContent(multiPart, multiPart.getContentType());
  }
  
  /**
   * Constructor.
   */
  public EncryptedContent () {
    contentType = new ContentType("application", SMimeParameters.b, null);
    contentType.setParameter("name", "smime.p7m");
    recipients = new Vector();
  }
}
