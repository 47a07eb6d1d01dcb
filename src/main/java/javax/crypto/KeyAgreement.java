/*
 * Wraps a provider-supplied KeyAgreementSpi engine and forwards each agreement step to it. Its
 * only addition is a guard that refuses phase and secret calls until an init method has completed.
 * The static getInstance methods find the engine by algorithm name under the service type
 * "KeyAgreement" and record its provider. Callers must init, then run doPhase for each peer key,
 * then call one of the generateSecret variants.
 */
package javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class KeyAgreement {

  /**
   * Set only after an engine init returns without throwing, and never set back to false here, so
   * repeated secret calls stay allowed by this wrapper.
   */
  private boolean initialized = false;

  KeyAgreementSpi spi;

  Provider provider;

  String algorithm;

  public final SecretKey generateSecret(String algorithm)
      throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException
  {
    if (!initialized) {
      throw new IllegalStateException("KeyAgreement not initialized yet!");
    }
    return spi.engineGenerateSecret(algorithm);

  }

  /**
   * Writes the secret into sharedSecret starting at offset and returns the engine's count of bytes
   * written; buffer size checks are left to the engine.
   */
  public final int generateSecret(byte[] sharedSecret, int offset)
      throws ShortBufferException, IllegalStateException
  {
    if (!initialized) {
      throw new IllegalStateException("KeyAgreement not initialized yet!");
    }
    return spi.engineGenerateSecret(sharedSecret, offset);

  }

  public final byte[] generateSecret() throws IllegalStateException {
    if (!initialized) {
      throw new IllegalStateException("KeyAgreement not initialized yet!");
    }
    return spi.engineGenerateSecret();
  }

  public final Key doPhase(Key key, boolean lastPhase)
      throws InvalidKeyException, IllegalStateException
  {
    if (!initialized) {
      throw new IllegalStateException("KeyAgreement not initialized yet!");
    }
    return spi.engineDoPhase(key, lastPhase);
  }

  public final void init(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    spi.engineInit(key, params, random);
    initialized = true;
  }

  public final void init(Key key, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // Passes a null SecureRandom, leaving the choice of randomness to the engine.
    spi.engineInit(key, params, null);
    initialized = true;
  }

  public final void init(Key key, SecureRandom random) throws InvalidKeyException {
    spi.engineInit(key, random);
    initialized = true;
  }

  public final void init(Key key) throws InvalidKeyException {
    // Uses the engine's two-argument init, not the parameter-spec form, with a null random.
    spi.engineInit(key, null);
    initialized = true;
  }

  public final Provider getProvider() {
    return provider;
  }

  public final static KeyAgreement getInstance(String algorithm, String providerName)
      throws NoSuchProviderException, NoSuchAlgorithmException
  {
    IaikSecurity is = new IaikSecurity(algorithm, "KeyAgreement", providerName);
    KeyAgreementSpi spi = (KeyAgreementSpi) is.getImplementation();
    return new KeyAgreement(spi, is.getProvider(), algorithm);
  }

  /**
   * A null provider name means any provider; if NoSuchProviderException still arises, its trace is
   * printed and a RuntimeException is thrown in its place.
   */
  public final static KeyAgreement getInstance(String algorithm) throws NoSuchAlgorithmException {
    try {
      return getInstance(algorithm, null);
    } catch (NoSuchProviderException ex) {
      ex.printStackTrace();
    }
    throw new RuntimeException("InternalError!");
  }

  public final String getAlgorithm() {
    return algorithm;
  }

  protected KeyAgreement(KeyAgreementSpi spi, Provider provider, String algorithm) {
    this.spi = spi;
    this.provider = provider;
    this.algorithm = algorithm;
  }

}
