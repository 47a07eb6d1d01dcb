/*
 * Defines the engine contract that KeyAgreement forwards to: one init form with parameters and one
 * without, a phase step that may return an intermediate key, and three ways to produce the shared
 * secret: as a key, written into a caller buffer, or as a new array.
 */
package javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public abstract class KeyAgreementSpi {

  protected abstract SecretKey engineGenerateSecret(String algorithm)
      throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException;

  protected abstract int engineGenerateSecret(byte[] sharedSecret, int offset)
      throws ShortBufferException, IllegalStateException;

  protected abstract byte[] engineGenerateSecret() throws IllegalStateException;

  protected abstract Key engineDoPhase(Key key, boolean lastPhase)
      throws IllegalStateException, InvalidKeyException;

  protected abstract void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException;

  protected abstract void engineInit(Key key, SecureRandom random) throws InvalidKeyException;

}
