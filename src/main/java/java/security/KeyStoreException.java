package java.security;

/**
 * The <code>KeyStoreException</code> is
 * thrown when there was a problem with a keystore.
 * For example, a keystore could not be loaded or stored.
 */
public class KeyStoreException extends GeneralSecurityException {

  /**
   * Constructor for the <tt>KeyStoreException</tt> class.
   * @param message the detail message
   */
  public KeyStoreException(String message) {
    // Besides spi failures, KeyStore throws this itself for any entry access before load and when
    // a type cannot be found.
    super(message);
  }

  /**
   * Constructor for the <tt>KeyStoreException</tt> class.
   */
  public KeyStoreException() {
    super();
  }
  
}
