/*
 * Writes a MIME body part in one of three ways: as is when canonical is false, through a
 * canonicalizing stream when no signature is attached, or, when a JMailSMimeSigned is attached,
 * through a DigestOutputStream whose result is passed to that signature via setMessageDigest.
 * JMailSMimeSigned.writeTo checks the written flag to avoid writing this part twice.
 */
package iaik.security.smime;

import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMimeBodyPart extends MimeBodyPart {

  boolean canonical = true;
  JMailSMimeSigned signature;
  boolean written = false;
  
  public void writeTo (OutputStream os) 
  throws MessagingException, IOException {
    // Set before any output, so JMailSMimeSigned.writeTo will skip this part once it has been
    // written.
    written = true;
    MessageDigest digest = null;
    String contentTypeStr = null;
    if (canonical == false) {
      super.writeTo(os);
      return;
    }
 
    contentTypeStr = getContentType();
    if ((contentTypeStr != null) &&
        (contentTypeStr.startsWith("multipart") == true)) {
      Object content = super.dh.getContent();
      if (content instanceof MimeMultipart) {
        // Multipart content given as a plain MimeMultipart is rejected; only an SMimeMultipart is
        // accepted.
        if (!(content instanceof SMimeMultipart))
          throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
        else {
          if (signature != null)
            ((SMimeMultipart)content).a();
        }
      }
    }
    try {
    if (signature == null) {
      String canonicalEncoding = getEncoding();
      super.writeTo(SMimeParameters.e.canonicalizeOutputStream(
        new BufferedOutputStream(os),
        contentTypeStr, canonicalEncoding));
    } else {

      // digest the written content for the signature
      digest = MessageDigest.getInstance(
          signature.b.getImplementationName());
      if ((contentTypeStr != null) &&
          (contentTypeStr.startsWith("multipart") == true)) {
        // Multipart content is digested as written, without the canonicalizing wrapper used for
        // other content types.
        super.writeTo(
          new DigestOutputStream(new BufferedOutputStream(os), digest));
      } else {
        String canonicalEncoding = getEncoding();
        super.writeTo(
          SMimeParameters.e.canonicalizeOutputStream(
            new DigestOutputStream(new BufferedOutputStream(os), digest),
            contentTypeStr, canonicalEncoding));
      }

      // The digest covers exactly the bytes just written, and JMailSMimeSigned.writeTo writes the
      // body before the signature that uses it.
      byte[] imprint = digest.digest();
      signature.setMessageDigest(signature.b, imprint);
    }
    } catch (NoSuchAlgorithmException ex) {
      throw new InternalErrorException(ex);
    }
  }
  
  /**
   * Stores the handler in the inherited dh field, which writeTo reads for multipart content.
   */
  public SMimeBodyPart (DataHandler dh, JMailSMimeSigned signature) {
    super();
    this.signature = signature;
    super.dh = dh;
  }

public SMimeBodyPart(InternetHeaders headers, byte[] content)
		throws MessagingException {
	super(headers, content);
  }

public SMimeBodyPart() {
	super();
}
}
