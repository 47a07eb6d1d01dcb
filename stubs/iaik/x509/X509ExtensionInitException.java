// Replacement for the outside crypto library's class iaik.x509.X509ExtensionInitException: an
// extension found in a certificate or CRL whose value cannot be read.
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

  public X509ExtensionInitException(String message) {
    super(message);
  }
}
