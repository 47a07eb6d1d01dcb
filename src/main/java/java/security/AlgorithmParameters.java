package java.security;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.IaikSecurity;

/**
 * This class is used as an opaque representation of cryptographic parameters.
 */
public class AlgorithmParameters {
  
  /**
   * The implementation of an AlgorithmParametersSpi.
   */
  private AlgorithmParametersSpi spi;

  /**
   * The used provider.
   */
  private Provider provider;
  
  /**
   * The used algorithm.
   */
  private String algorithm;
  
  /**
   * specifies if the AlgorithmParameters object is already initialized.
   */
  private boolean initialized = false;
  
  /**
   * Returns a formatted string describing the parameters.
   * @return A string describing the parameters, or null if not initialized
   */
  public final String toString() {
    // Before init this returns null instead of throwing, unlike both getEncoded overloads.
    if (initialized) { 
      return spi.engineToString();
    } else {
      return null; 
    }
  }
  
  /**
   * Returns the parameters in a byte array using the specified encoding scheme.
   * @param encodingMethod the encoding scheme. If <code>encodingMethod
   *     </code> is not supported by this engine an exception is thrown.
   * @return A byte array with the encoding of the parameters
   * @exception IOException if the parameters cannot be encoded or the object is not initialized
   */
  public final byte[] getEncoded(String encodingMethod) throws IOException {
    // Encoding needs one of the three init overloads to have returned normally first.
    if (initialized) { 
      return spi.engineGetEncoded(encodingMethod);
    } else {
      throw new IOException("Object not initialized");
    }
  }
  
  /**
   * Returns the parameters in a byte array using the primary encoding.
   * @return A byte array with the encoding of the parameters
   * @exception IOException if the parameters cannot be encoded or the object is not initialized
   */
  public final byte[] getEncoded() throws IOException {
    // This has the same guard as getEncoded(String). Only a completed init sets the flag.
    if (initialized) { 
      return spi.engineGetEncoded();
    } else {
      throw new IOException("Object not initialized");
    }
  }

  /**
   * Returns a (transparent) specification of this parameter object.
   * The specification will be an instance of the class specified by <code>paramSpec</code>.
   * @param paramSpec the the specification class in which the parameters should be returned.
   * @return the transparent specification of the parameters in an instance of the <code>paramSpec</code> class.
   * @exception InvalidParameterSpecException if the required parameter specification is inappropriate for this parameter object.
   */
  public final AlgorithmParameterSpec getParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    // Unlike the encoders, this does not check initialized. The spi decides what a request before
    // init yields.
    return spi.engineGetParameterSpec(paramSpec);
  }
  
  /**
   * Imports the specified parameters and decodes them according to the specified decoding scheme.
   * @param byteParams the encoded parameters.
   * @param decodingMethod the decoding scheme. If <code>decodingMethod
   *     </code> is not supported by this engine an exception is thrown.
   * @exception IOException if the parameters cannot be decoded.
   */
  public final void init(byte[] byteParams, String decodingMethod) throws IOException {
    // The flag is set only after engineInit returns. If decoding throws, the flag keeps its old
    // value, so a failed first init leaves the object uninitialized.
    spi.engineInit(byteParams, decodingMethod);
    initialized = true;
  }
  
  /**
   * Imports the specified parameters and decodes them according to the primary decoding format.
   * @param byteParams the encoded parameters
   * @exception IOException if the parameters cannot be decoded.
   */
  public final void init(byte[] byteParams) throws IOException {
    // The flag is set after decoding, as with the named-format overload.
    spi.engineInit(byteParams);
    initialized = true;
  }
  
  /**
   * Initializes this parameter object using the given parameter specification.
   * @param spec the parameter specification
   * @exception InvalidParameterSpecException - if the requested parameter specification is inappropriate for this parameter object.
   */
  public final void init(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
    // The flag is set only on success. Nothing prevents a later init, which goes to the spi again.
    spi.engineInit(spec);
    initialized = true;
  }
  
  /**
   * Gets the provider of this algorithm parameters object.
   * @return The provider
   */
  public final Provider getProvider() {
    return provider;
  }
  
  /** 
   * Returns a AlgorithmParameters object using the specified algorithm and provider.
   * @param algorithm the standard string name of the algorithm.
   * @param provider the name of the provider.
   * @return the new AlgorithmParameters object.
   * @exception NoSuchProviderException if a provider with the specified name is not registered in the security provider list.
   * @exception NoSuchAlgorithmException if the specified algorithm is not available from the specified provider.
   */
  public static final AlgorithmParameters getInstance(String algorithm, String provider) throws NoSuchProviderException, NoSuchAlgorithmException {
    // The provider name is passed through as given. The one-argument getInstance supplies null.
    IaikSecurity security = new IaikSecurity(algorithm, "AlgorithmParameters", provider);
    // A lookup result that is not an AlgorithmParametersSpi fails here with ClassCastException.
    AlgorithmParametersSpi engine = (AlgorithmParametersSpi) security.getImplementation();
    return new AlgorithmParameters(engine, security.getProvider(), algorithm);
  }
  
  /** 
   * Returns a AlgorithmParameters object using the specified algorithm.
   * @param algorithm the standard string name of the algorithm.
   * @return the new AlgorithmParameters object.
   * @exception NoSuchAlgorithmException if the specified algorithm is not available.
   */
  public static final AlgorithmParameters getInstance(String algorithm) throws NoSuchAlgorithmException {
    try {
      // The String cast selects the two-argument overload with no provider name.
      return getInstance(algorithm, (String) null);
    } catch (NoSuchProviderException pex) {
      // The NoSuchProviderException is replaced by a NoSuchAlgorithmException with no message.
      throw new NoSuchAlgorithmException();
    }
  }
  
  /**
   * Getter for the parameter <tt>algorithm</tt>.
   * @return The current value of <tt>algorithm</tt>
   */
  public final String getAlgorithm() {
    return algorithm;
  }
  
  /**
   * Constructor for the <tt>AlgorithmParameters</tt> class.
   * @param spi the implementation
   * @param provider the provider
   * @param algorithm the algorithm name
   */
  protected AlgorithmParameters(AlgorithmParametersSpi spi, Provider provider, String algorithm) {
    // A new object starts uninitialized. toString returns null and getEncoded throws until an init
    // succeeds.
    this.spi = spi;
    this.provider = provider;
    this.algorithm = algorithm;
  }
  
}
