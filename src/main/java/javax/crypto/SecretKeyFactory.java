/*
 * Converts between secret keys and key specifications through a SecretKeyFactorySpi engine located
 * by getInstance under the service type "SecretKeyFactory". The translate, getKeySpec and
 * generateSecret calls go straight to the engine, with no initialization step or state of their
 * own. The factory keeps only the engine, its provider and the requested algorithm name.
 */
package javax.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class SecretKeyFactory {

  private String algorithm;

  private Provider provider;

  private SecretKeyFactorySpi spi;

  public final SecretKey translateKey(SecretKey key) throws InvalidKeyException {
    return spi.engineTranslateKey(key);
  }

  public final KeySpec getKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
    return spi.engineGetKeySpec(key, keySpec);
  }

  public final SecretKey generateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    return spi.engineGenerateSecret(keySpec);
  }

  public final String getAlgorithm() {
    return algorithm;
  }

  public final Provider getProvider() {
    return provider;
  }

  public final static SecretKeyFactory getInstance(String algorithm, String providerName)
      throws NoSuchProviderException, NoSuchAlgorithmException
  {
    IaikSecurity is = new IaikSecurity(algorithm, "SecretKeyFactory", providerName);
    SecretKeyFactorySpi spi = (SecretKeyFactorySpi) is.getImplementation();
    return new SecretKeyFactory(spi, is.getProvider(), algorithm);
  }

  /**
   * Passes a null provider name; if NoSuchProviderException still arises, its trace is printed and
   * a RuntimeException is thrown in its place.
   */
  public final static SecretKeyFactory getInstance(String algorithm)
      throws NoSuchAlgorithmException
  {
    try {
      return getInstance(algorithm, null);
    } catch (NoSuchProviderException ex) {
      ex.printStackTrace();
    }
    throw new RuntimeException("InternalError!");
  }

  protected SecretKeyFactory(SecretKeyFactorySpi spi, Provider provider, String algorithm) {
    this.spi = spi;
    this.provider = provider;
    this.algorithm = algorithm;
  }

}
