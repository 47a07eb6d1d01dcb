package java.security;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.IaikSecurity;

/**
 * Class KeyFactory.
 */
public class KeyFactory {
  
  /**
   * The implementation of a KeyFactorySpi.
   */
  private KeyFactorySpi spi;
  
  /**
   * The used algorithm.
   */
  private String algorithm;
  
  /**
   * The used provider.
   */
  private Provider provider;
  
  /**
   * Translates a key object, whose provider may be unknown or potentially untrusted, into
   * a corresponding key object of this factory.
   * @param key The key whose provider is unknown or untrusted
   * @return A key object corresponding to the given key, usable by this factory.
   * @exception InvalidKeyException if the given key cannot be processed by this factory
   */
  public final Key translateKey(Key key) throws InvalidKeyException {
    // The wrapper has no state or checks of its own, so a KeyFactory is usable right after
    // getInstance. Each call forwards directly to the spi.
    return spi.engineTranslateKey(key);
  }
  
  /**
   * Returns a specification (key material) of the given key object.
   * keySpecClass determines the class of the returned key specification.
   * @param key The key.
   * @param keySpecClass The specification class to which the key is to be converted
   * @return A specification of this key
   * @exception InvalidKeySpecException if the requested key specification is inappropriate for the given key, or the given key cannot be processed.
   */
  public final KeySpec getKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
    // The key and class go to the spi as given. Which spec classes are supported is entirely the
    // spi's choice.
    return spi.engineGetKeySpec(key, keySpecClass);
  }
  
  /**
   * Generates a private key object from the provided key specification.
   * @param keySpec the specification (key material) of the private key
   * @return the private key object
   * @exception InvalidKeySpecException if the given key specification is not of the right type
   */
  public final PrivateKey generatePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    // Rejecting a spec of the wrong type is left to the spi.
    return spi.engineGeneratePrivate(keySpec);
  }
  
  /**
   * Generates a public key object from the provided key specification.
   * @param keySpec the specification (key material) of the public key
   * @return the public key object
   * @exception InvalidKeySpecException if the given key specification is not of the right type
   */
  public final PublicKey generatePublic(KeySpec keySpec) throws InvalidKeySpecException {
    return spi.engineGeneratePublic(keySpec);
  }
  
  /**
   * Getter for the parameter <tt>algorithm</tt>.
   * @return The current value of <tt>algorithm</tt>
   */
  public final String getAlgorithm() {
    return algorithm;
  }
  
  /**
   * Getter for the parameter <tt>provider</tt>.
   * @return The used provider.
   */
  public final Provider getProvider() {
    return provider;
  }
  
  /** Returns a KeyFactory object using the specified algorithm and provider.
   * @param algorithm the standard string name of the algorithm.
   * @param provider the name of the provider.
   * @return the new KeyFactory object.
   * @exception NoSuchProviderException if a provider with the specified name is not registered in the security provider list.
   * @exception NoSuchAlgorithmException if the specified algorithm is not available from the specified provider.
   */
  public static final KeyFactory getInstance(String algorithm, String provider) throws NoSuchProviderException, NoSuchAlgorithmException {
    // The provider name is passed through unchanged. The one-argument getInstance passes null.
    IaikSecurity security = new IaikSecurity(algorithm, "KeyFactory", provider);
    // An implementation that is not a KeyFactorySpi fails with ClassCastException here, not
    // NoSuchAlgorithmException.
    KeyFactorySpi engine = (KeyFactorySpi) security.getImplementation();
    // The stored provider is the one IaikSecurity resolved, not the requested name.
    return new KeyFactory(engine, security.getProvider(), algorithm);
  }
  
  /** 
   * Returns a KeyFactory object using the specified algorithm.
   * @param algorithm the standard string name of the algorithm.
   * @return the new KeyFactory object.
   * @exception NoSuchAlgorithmException if the specified algorithm is not available.
   */
  public static final KeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
    try {
      // The String cast chooses the two-argument overload with a null provider name.
      return getInstance(algorithm, (String) null);
    } catch (NoSuchProviderException pex) {
      // A provider failure becomes a NoSuchAlgorithmException without message or cause.
      throw new NoSuchAlgorithmException();
    }
  }
  
  /**
   * Creates a new instance of <tt>KeyFactory</tt>.
   * @param spi the implementation
   * @param provider the provider
   * @param algorithm the algorithm name
   */
  protected KeyFactory(KeyFactorySpi spi, Provider provider, String algorithm) {
    this.spi = spi;
    this.provider = provider;
    this.algorithm = algorithm;
  }
  
}
