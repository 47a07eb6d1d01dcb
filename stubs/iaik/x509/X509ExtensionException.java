// Replacement for the outside crypto library's class iaik.x509.X509ExtensionException: an X.509
// extension that cannot be encoded or decoded.
package iaik.x509;

public class X509ExtensionException extends Exception {

  public X509ExtensionException(String message) {
    super(message);
  }
}
