// Replacement for the outside crypto library's class iaik.asn1.CodingException: an ASN.1 encoding
// or decoding failure.
package iaik.asn1;

public class CodingException extends Exception {

  public CodingException() {
    super();
  }

  public CodingException(String message) {
    super(message);
  }

  public CodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
