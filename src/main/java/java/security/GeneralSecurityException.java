package java.security;

/**
 * Class GeneralSecurityException.
 */
public class GeneralSecurityException extends Exception {

  /**
   * Constructor for the <tt>GeneralSecurityException</tt> class.
   * @param message the detail message
   */
  public GeneralSecurityException(String message) {
    // KeyStoreException, UnrecoverableKeyException and InvalidAlgorithmParameterException extend
    // this, so one catch clause covers all of them.
    super(message);
  }
  
  /**
   * Constructor for the <tt>GeneralSecurityException</tt> class.
   */
  public GeneralSecurityException() {
    super();
  }
  
}
