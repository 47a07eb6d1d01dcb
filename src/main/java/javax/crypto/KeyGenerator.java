package javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Wrapper over a KeyGeneratorSpi. Unlike KeyAgreement and Mac it keeps no initialized flag, so
 * generateKey before any init goes straight to the engine.
 */
public class KeyGenerator {

  KeyGeneratorSpi spi;

  String algorithm;

  Provider provider;

  public final SecretKey generateKey() {
    return spi.engineGenerateKey();
  }

  public final void init(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException
  {
    spi.engineInit(params, random);
  }

  public final void init(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException
  {
    // A null random leaves the source of randomness to the engine.
    spi.engineInit(params, null);
  }

  public final void init(int keysize, SecureRandom random) {
    spi.engineInit(keysize, random);
  }

  public final void init(int keysize) {
    // As above, null means the engine picks the randomness for this key size.
    spi.engineInit(keysize, null);
  }

  public final void init(SecureRandom random) {
    spi.engineInit(random);
  }

  /**
   * Returns the Provider of this KeyGenerator.
   *
   * @return The Provider.
   */
  public final Provider getProvider() {
    return provider;
  }

  /**
   * Returns an instance of a KeyGenerator that generates keys according to the specified
   * algorithm. The KeyGenerator object is initialized by the named provider
   * @param algorithm The name of the desired algorithm.
   * @param providerName The name of the provider to use.
   * @return The generator instance.
   * @exception NoSuchProviderException If the specified provider could not be found.
   * @exception NoSuchAlgorithmException If no provider could be found providing the
   * requested algorithm.
   */
  public final static KeyGenerator getInstance(String algorithm, String providerName)
      throws NoSuchProviderException, NoSuchAlgorithmException
  {
    // A null providerName here comes from the one-argument overload.
    IaikSecurity is = new IaikSecurity(algorithm, "KeyGenerator", providerName);
    KeyGeneratorSpi spi = (KeyGeneratorSpi) is.getImplementation();
    return new KeyGenerator(spi, is.getProvider(), algorithm);
  }

  public final static KeyGenerator getInstance(String algorithm) throws NoSuchAlgorithmException {
    try {
      // Only NoSuchProviderException is caught and turned into a RuntimeException.
      // NoSuchAlgorithmException reaches the caller as declared.
      return getInstance(algorithm, null);
    } catch (NoSuchProviderException ex) {
      ex.printStackTrace();
    }
    throw new RuntimeException("InternalError!");
  }

  public final String getAlgorithm() {
    return algorithm;
  }

  protected KeyGenerator(KeyGeneratorSpi spi, Provider provider, String algorithm) {
    this.spi = spi;
    this.provider = provider;
    this.algorithm = algorithm;
  }

}
