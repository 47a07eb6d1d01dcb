// Replacement for the outside crypto library's class iaik.security.cipher.RCxKeyGenerator: makes
// random keys of variable length for the RC ciphers (128 bits unless another size from 40 to 1024
// in steps of 8 is asked for). The toolkit's PKCS#11 provider registers it as KeyGenerator "RC2".
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

public class RCxKeyGenerator extends KeyGeneratorSpi {

  private final String algorithm;
  private int bits = 128;
  private SecureRandom random;

  public RCxKeyGenerator() {
    this("RC2");
  }

  RCxKeyGenerator(String algorithm) {
    this.algorithm = algorithm;
  }

  protected void engineInit(SecureRandom random) {
    this.random = random;
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException(algorithm + " key generation takes no parameters");
  }

  protected void engineInit(int keysize, SecureRandom random) {
    if (keysize < 40 || keysize > 1024 || keysize % 8 != 0)
      throw new IllegalArgumentException(algorithm + " key size must be 40 to 1024 bits in steps of 8");
    bits = keysize;
    this.random = random;
  }

  protected javax.crypto.SecretKey engineGenerateKey() {
    byte[] key = new byte[bits / 8];
    (random != null ? random : new SecureRandom()).nextBytes(key);
    return new SecretKey(key, algorithm);
  }
}
