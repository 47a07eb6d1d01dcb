// Replacement for the outside crypto library's class iaik.security.cipher.TripleDESKeyGenerator: the KeyGenerator
// for DESede keys the providers register. Key sizes 112 or 168 (192 counts as 168); no size (0) gives
// the default 168 bits. The platform's generator (SunJCE) makes the keys.
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;

public class TripleDESKeyGenerator extends KeyGeneratorSpi {

  private final KeyGenerator platform;

  public TripleDESKeyGenerator() throws NoSuchAlgorithmException, NoSuchProviderException {
    platform = KeyGenerator.getInstance("DESede", "SunJCE");
  }

  protected void engineInit(SecureRandom random) {
    platform.init(168, random != null ? random : new SecureRandom());
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("DESede key generation takes no parameters");
  }

  protected void engineInit(int keysize, SecureRandom random) {
    int bits = keysize <= 0 ? 168 : keysize == 192 ? 168 : keysize == 64 ? 56 : keysize;
    platform.init(bits, random != null ? random : new SecureRandom());
  }

  protected javax.crypto.SecretKey engineGenerateKey() {
    return platform.generateKey();
  }
}
