// Replacement for the outside crypto library's class iaik.pkcs.PKCSException: a failure in a PKCS
// structure (signing, encryption, a missing signer or recipient).
package iaik.pkcs;

public class PKCSException extends Exception {

  public PKCSException() {
    super();
  }

  public PKCSException(String message) {
    super(message);
  }
}
