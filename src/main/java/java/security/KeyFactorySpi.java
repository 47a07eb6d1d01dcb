package java.security;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Class KeyFactorySpi.
 */
public abstract class KeyFactorySpi {
  
  /**
   * Translates a key object, whose provider may be unknown or potentially untrusted, into
   * a corresponding key object of this factory.
   * @param key The key whose provider is unknown or untrusted
   * @return A key object corresponding to the given key, usable by this factory.
   * @exception InvalidKeyException if the given key cannot be processed by this factory
   */
  protected abstract Key engineTranslateKey(Key key) throws InvalidKeyException;
  
  /**
   * Returns a specification (key material) of the given key object.
   * keySpecClass determines the class of the returned key specification.
   * @param key The key.
   * @param keySpecClass The specification class to which the key is to be converted
   * @return A specification of this key
   * @exception InvalidKeySpecException if the requested key specification is inappropriate for the given key, or the given key cannot be processed.
   */
  protected abstract KeySpec engineGetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException;
  
  /**
   * Generates a private key object from the provided key specification.
   * @param keySpec the specification (key material) of the private key
   * @return the private key object
   * @exception InvalidKeySpecException if the given key specification is not of the right type
   */
  protected abstract PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException;
  
  /**
   * Generates a public key object from the provided key specification.
   * @param keySpec the specification (key material) of the public key
   * @return the public key object
   * @exception InvalidKeySpecException if the given key specification is not of the right type
   */
  protected abstract PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException;
  
}
