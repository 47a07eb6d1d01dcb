// Replacement for the outside crypto library's class iaik.security.dsa.DSAKeyPairGenerator: the
// KeyPairGenerator "DSA" engine the providers register. The platform's generator (SUN provider)
// makes the numbers; the keys come back as iaik.security.dsa keys.
package iaik.security.dsa;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi {

  private final KeyPairGenerator platform;

  public DSAKeyPairGenerator() throws NoSuchAlgorithmException, NoSuchProviderException {
    platform = KeyPairGenerator.getInstance("DSA", "SUN");
  }

  public void initialize(int keysize, SecureRandom random) {
    platform.initialize(keysize, random);
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    platform.initialize(params, random);
  }

  public KeyPair generateKeyPair() {
    KeyPair kp = platform.generateKeyPair();
    java.security.interfaces.DSAPublicKey pub = (java.security.interfaces.DSAPublicKey)kp.getPublic();
    java.security.interfaces.DSAPrivateKey priv = (java.security.interfaces.DSAPrivateKey)kp.getPrivate();
    return new KeyPair(new DSAPublicKey(pub.getY(), pub.getParams()), new DSAPrivateKey(priv.getX(), priv.getParams()));
  }
}
