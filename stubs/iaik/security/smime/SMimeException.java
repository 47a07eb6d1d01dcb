// Replacement for the outside crypto library's class iaik.security.smime.SMimeException: an S/MIME
// processing failure.
package iaik.security.smime;

import javax.mail.MessagingException;

public class SMimeException extends MessagingException {

  public SMimeException(String message) {
    super(message);
  }
}
