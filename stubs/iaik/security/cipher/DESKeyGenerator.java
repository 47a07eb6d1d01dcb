// Replacement for the outside crypto library's class iaik.security.cipher.DESKeyGenerator: the KeyGenerator
// for DES keys the providers register. Key sizes 56 (64 counts as 56); no size (0) gives
// the default 56 bits. The platform's generator (SunJCE) makes the keys.
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;

public class DESKeyGenerator extends KeyGeneratorSpi {

  private final KeyGenerator platform;

  public DESKeyGenerator() throws NoSuchAlgorithmException, NoSuchProviderException {
    platform = KeyGenerator.getInstance("DES", "SunJCE");
  }

  protected void engineInit(SecureRandom random) {
    platform.init(56, random != null ? random : new SecureRandom());
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("DES key generation takes no parameters");
  }

  protected void engineInit(int keysize, SecureRandom random) {
    int bits = keysize <= 0 ? 56 : keysize == 192 ? 168 : keysize == 64 ? 56 : keysize;
    platform.init(bits, random != null ? random : new SecureRandom());
  }

  protected javax.crypto.SecretKey engineGenerateKey() {
    return platform.generateKey();
  }
}
