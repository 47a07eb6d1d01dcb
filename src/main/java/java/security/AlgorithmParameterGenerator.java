package java.security;

import iaik.security.random.SecRandom;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IaikSecurity;

/**
 * Class AlgorithmParameterGenerator.
 */
public class AlgorithmParameterGenerator {

  /**
   * The implementation of an AlgorithmParameterGeneratorSpi.
   */
  private AlgorithmParameterGeneratorSpi spi;

  /**
   * The used provider.
   */
  private Provider provider;

  /**
   * The used algorithm.
   */
  private String algorithm;

  /**
   * Generates the parameters.
   * @return the AlgorithmParameters object
   */
  public final AlgorithmParameters generateParameters() {
    // No state or call order is checked here. Whether generateParameters may run before any init
    // is up to the spi.
    return spi.engineGenerateParameters();
  }
  
  /**
   * Initializes this parameter generator for a certain algorithm parameter set and
   * using a user-provided source of randomness.
   * @param genParamSpec the generation parameters
   * @param random a source of randomness
   * @throws InvalidAlgorithmParameterException if the given parameters are inappropriate for this parameter generator
   */
  public final void init(AlgorithmParameterSpec genParamSpec, SecureRandom random) throws InvalidAlgorithmParameterException {
    // The caller's SecureRandom goes to the spi unchanged, including null.
    spi.engineInit(genParamSpec, random);
  }
  
  /**
   * Initializes this parameter generator for a certain algorithm parameter set and
   * using a default source of randomness.
   * @param genParamSpec the generation parameters
   * @throws InvalidAlgorithmParameterException if the given parameters are inappropriate for this parameter generator
   */
  public final void init(AlgorithmParameterSpec genParamSpec) throws InvalidAlgorithmParameterException {
    // Instead of null, the default source from SecRandom.getDefault() is passed, so on this path
    // the spi always gets a SecureRandom.
    SecureRandom random = SecRandom.getDefault();
    spi.engineInit(genParamSpec, random);
  }

  /**
   * Initializes this parameter generator for a certain size and
   * using a user-provided source of randomness.
   * @param modulusSize the size (in bits).
   * @param random the source of randomness
   */
  public final void init(int modulusSize, SecureRandom random) {
    spi.engineInit(modulusSize, random);
  }
  
  /**
   * Initializes this parameter generator for a certain size and
   * using a default source of randomness.
   * @param modulusSize the size (in bits).
   */
  public final void init(int modulusSize) {
    // This uses the same default randomness as the spec-based overload without a SecureRandom.
    SecureRandom random = SecRandom.getDefault();
    spi.engineInit(modulusSize, random);
  }
  
  /**
   * Gets the provider of this parameter generator.
   * @return The provider
   */
  public final Provider getProvider() {
    return provider;
  }

  /** 
   * Returns a AlgorithmParameterGenerator object using the specified algorithm and provider.
   * @param algorithm the standard string name of the algorithm.
   * @param provider the name of the provider.
   * @return the new AlgorithmParameterGenerator object.
   * @exception NoSuchProviderException if a provider with the specified name is not registered in the security provider list.
   * @exception NoSuchAlgorithmException if the specified algorithm is not available from the specified provider.
   */
  public static final AlgorithmParameterGenerator getInstance(String algorithm, String provider) throws NoSuchProviderException, NoSuchAlgorithmException {
    // The provider name goes to IaikSecurity as given. The one-argument getInstance passes null
    // here.
    IaikSecurity security = new IaikSecurity(algorithm, "AlgorithmParameterGenerator", provider);
    // The cast expects the lookup result to be an AlgorithmParameterGeneratorSpi. Any other type
    // fails with ClassCastException, not NoSuchAlgorithmException.
    AlgorithmParameterGeneratorSpi engine = (AlgorithmParameterGeneratorSpi) security.getImplementation();
    // The stored provider is the one IaikSecurity resolved, not the name that was requested.
    return new AlgorithmParameterGenerator(engine, security.getProvider(), algorithm);
  }
  
  /** 
   * Returns a AlgorithmParameterGenerator object using the specified algorithm.
   * @param algorithm the standard string name of the algorithm.
   * @return the new AlgorithmParameterGenerator object.
   * @exception NoSuchAlgorithmException if the specified algorithm is not available.
   */
  public static final AlgorithmParameterGenerator getInstance(String algorithm) throws NoSuchAlgorithmException {
    try {
      // The String cast picks the two-argument overload with a null provider name.
      return getInstance(algorithm, (String) null);
    } catch (NoSuchProviderException pex) {
      // A provider failure is reported as NoSuchAlgorithmException, so this overload declares only
      // one checked exception. The cause and its message are dropped.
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
   * Creates a new instance of
   * <tt>AlgorithmParameterGenerator</tt>
   * @param spi the implementation
   * @param provider the provider
   * @param algorithm the algorithm name
   */
  protected AlgorithmParameterGenerator(AlgorithmParameterGeneratorSpi spi, Provider provider, String algorithm) {
    this.spi = spi;
    this.provider = provider;
    this.algorithm = algorithm;
  }
  
}
