// Replacement for the outside crypto library's class iaik.pkcs.PKCSParsingException: a PKCS
// structure that cannot be decoded.
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {

  public PKCSParsingException() {
    super();
  }

  public PKCSParsingException(String message) {
    super(message);
  }
}
