/*
 * Computes message authentication codes by delegating to a MacSpi engine chosen through
 * getInstance, and tracks whether init has succeeded. Every update and doFinal call checks that
 * flag first and throws IllegalStateException if it is false; reset, getMacLength and the
 * accessors skip the check. Data enters through the update overloads or the input-taking doFinal,
 * and the engine's engineDoFinal produces the result.
 */
package javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

public class Mac implements Cloneable {

  /**
   * Becomes true once an engine init returns normally; a later failing init leaves it unchanged,
   * and clone copies it.
   */
  private boolean initialized = false;

  MacSpi spi;

  String algorithm;

  Provider provider;

  /**
   * Cloning requires the engine class to implement Cloneable. The new Mac shares provider and
   * algorithm and copies the initialized state, so it continues from the cloned engine state.
   */
  public final Object clone() throws CloneNotSupportedException {
    if (spi instanceof Cloneable) {
      MacSpi clonedSPI = (MacSpi) spi.clone();
      Mac cloned = new Mac(clonedSPI, provider, algorithm);
      cloned.initialized = initialized;
      return cloned;
    } else {
      throw new CloneNotSupportedException();
    }
  }

  public final void reset() {
    spi.engineReset();
  }

  public final byte[] doFinal(byte[] input) throws IllegalStateException {
    if (!initialized) {
      throw new IllegalStateException("MAC not initialized yet!");
    }
    // Feeds the whole array before finishing, so doFinal(data) gives the same MAC as update(data)
    // followed by doFinal().
    spi.engineUpdate(input, 0, input.length);
    return spi.engineDoFinal();
  }

  public final void doFinal(byte[] output, int outOffset)
      throws IllegalStateException, ShortBufferException
  {
    if (!initialized) {
      throw new IllegalStateException("MAC not initialized yet!");
    }
    byte[] macBuffer = spi.engineDoFinal();
    // Any copy failure, such as a null output or too few bytes after outOffset, comes back as
    // ShortBufferException; for example a 20-byte MAC at offset 10 needs an output of at least 30
    // bytes.
    try {
      System.arraycopy(macBuffer, 0, output, outOffset, macBuffer.length);
    } catch (Exception ex) {
      throw new ShortBufferException(ex.toString());
    }

  }

  public final byte[] doFinal() throws IllegalStateException {
    if (!initialized) {
      throw new IllegalStateException("MAC not initialized yet!");
    }
    return spi.engineDoFinal();
  }

  public final void update(byte[] input, int offset, int l) throws IllegalStateException {
    if (!initialized) {
      throw new IllegalStateException("MAC not initialized yet!");
    }
    spi.engineUpdate(input, offset, l);
  }

  public final void update(byte[] input) throws IllegalStateException {
    if (!initialized) {
      throw new IllegalStateException("MAC not initialized yet!");
    }
    spi.engineUpdate(input, 0, input.length);
  }

  public final void update(byte input) throws IllegalStateException {
    if (!initialized) {
      throw new IllegalStateException("MAC not initialized yet!");
    }
    spi.engineUpdate(input);
  }

  public final void init(Key key, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    spi.engineInit(key, params);
    initialized = true;
  }

  public final void init(Key key) throws InvalidKeyException {
    // Missing parameters are passed as null; if the engine rejects that with
    // InvalidAlgorithmParameterException, the caller receives InvalidKeyException instead.
    try {
      spi.engineInit(key, null);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.toString());
    }
    initialized = true;
  }

  public final int getMacLength() {
    return spi.engineGetMacLength();
  }

  public final Provider getProvider() {
    return provider;
  }

  public final static Mac getInstance(String algorithm, String providerName)
      throws NoSuchProviderException, NoSuchAlgorithmException
  {
    IaikSecurity is = new IaikSecurity(algorithm, "Mac", providerName);
    MacSpi spi = (MacSpi) is.getImplementation();
    return new Mac(spi, is.getProvider(), algorithm);
  }

  /**
   * A null provider name means any provider; if NoSuchProviderException still arises, its trace is
   * printed and a RuntimeException is thrown in its place.
   */
  public final static Mac getInstance(String algorithm) throws NoSuchAlgorithmException {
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

  protected Mac(MacSpi spi, Provider provider, String algorithm) {
    this.spi = spi;
    this.provider = provider;
    this.algorithm = algorithm;
  }

}
