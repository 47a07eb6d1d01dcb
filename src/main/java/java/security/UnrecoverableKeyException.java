package java.security;

/**
 * Class UnrecoverableKeyException.
 */
public class UnrecoverableKeyException extends GeneralSecurityException {

  /**
   * Constructor for the <tt>UnrecoverableKeyException</tt> class.
   * @param message the detail message
   */
  public UnrecoverableKeyException(String message) {
    // KeyStore.getKey declares this. It is raised by the spi, not by KeyStore, when a key cannot
    // be recovered.
    super(message);
  }
  
  /**
   * Constructor for the <tt>UnrecoverableKeyException</tt> class.
   */
  public UnrecoverableKeyException() {
    super();
  }
  
}
