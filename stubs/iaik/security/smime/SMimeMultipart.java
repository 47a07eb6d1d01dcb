// Replacement for the outside crypto library's class iaik.security.smime.SMimeMultipart: the MIME
// multipart that signed S/MIME content asks for (SMimeBodyPart refuses a plain MimeMultipart).
// a() (the name its callers use) marks it as digested while it is written.
package iaik.security.smime;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class SMimeMultipart extends MimeMultipart {

  boolean digesting;

  public SMimeMultipart() {
    super();
  }

  public SMimeMultipart(String subtype) {
    super(subtype);
  }

  public SMimeMultipart(DataSource ds) throws MessagingException {
    super(ds);
  }

  /** Marks this multipart as being digested while written. */
  public void a() {
    digesting = true;
  }
}
