// Replacement for the outside crypto library's class iaik.security.cipher.CAST128KeyGenerator:
// makes random CAST-128 keys (128 bits unless another size from 40 to 128 is asked for).
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

/**
 * Generates random CAST-128 keys of 40 to 128 bits in 8-bit steps, 128 by default, and refuses
 * parameter specs.
 */
public class CAST128KeyGenerator extends KeyGeneratorSpi {

  private int bits = 128;
  private SecureRandom random;

  protected void engineInit(SecureRandom random) {
    this.random = random;
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("CAST128 key generation takes no parameters");
  }

  protected void engineInit(int keysize, SecureRandom random) {
    if (keysize < 40 || keysize > 128 || keysize % 8 != 0)
      throw new IllegalArgumentException("CAST128 key size must be 40 to 128 bits in steps of 8");
    bits = keysize;
    this.random = random;
  }

  protected javax.crypto.SecretKey engineGenerateKey() {
    byte[] key = new byte[bits / 8];
    (random != null ? random : new SecureRandom()).nextBytes(key);
    return new SecretKey(key, "CAST128");
  }
}
