package iaik.security.smime;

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
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * PKCS10Content used in S/Mime messages.
 */
public class PKCS10Content {

  MimeMessage message;
  String transferEncoding;
  
  /**
   * The content type.
   */
  ContentType contentType =
    new ContentType("application", SMimeParameters.c, null);

  /**
   * The DataHandler holding the data of the message to send.
   */
  DataHandler dataHandler;

  /**
   * The certificate request encapsulated in this S/Mime message.
   */
  CertificateRequest certRequest;
  
  /**
  * write the certificate request to the given OutputStream.
  * @param outStream the stream to write to.
  * @exception IOException if writing fails.
  */
  public void writeTo (OutputStream outStream)
  throws MessagingException, IOException {
    certRequest.writeTo(outStream);
  }
  
  /** Set headers required in this smime message.
   * @param msg the message.
   */
  public void setHeaders(Message msg) {
    try {
      msg.setDisposition(Part.ATTACHMENT);
      msg.setFileName("smime.p10");
      msg.addHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Get certificate request.
   * @return the certificate request.
   */
  public CertificateRequest getCertRequest() {
    return certRequest;
  }

  /**
   * Set certificate request.
   * @param certRequest the certificate request.
   */
  public void setCertRequest(CertificateRequest certRequest) {
    this.certRequest = certRequest;
  }

  /**
   * Returns the content type.
   */
  public String getContentType() {
    return (contentType.toString());
  }

  /**
   * Constructor for reading data from a pre-defined DataSource.
   * @param dataSource the DataSource containing the certificate request.
   * @exception IOException if some error occurs.
   */
  public PKCS10Content (DataSource dataSource) throws IOException {
    this ();
    InputStream is = dataSource.getInputStream();
    try {
      this.certRequest = 
        new CertificateRequest(is);
    } catch (PKCSParsingException ex) {
      throw new IOException(ex.getMessage());
    } finally {
      is.close();
    }
  }

  /**
   * Constructor.
   */
  public PKCS10Content () {
    contentType.setParameter("name", "smime.p10");
  }
}
