package java.security;

/**
 * Class InvalidAlgorithmParameterException.
 */
public class InvalidAlgorithmParameterException extends GeneralSecurityException {

  /**
   * Constructor for the <tt>InvalidAlgorithmParameterException</tt> class.
   * @param message the detail message
   */
  public InvalidAlgorithmParameterException(String message) {
    // AlgorithmParameterGenerator.init declares this for a spec the generator rejects. The given
    // message is kept.
    super(message);
  }
  
  /**
   * Constructor for the <tt>InvalidAlgorithmParameterException</tt> class.
   */
  public InvalidAlgorithmParameterException() {
    super();
  }
  
}
