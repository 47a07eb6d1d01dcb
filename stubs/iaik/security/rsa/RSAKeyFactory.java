// Replacement for the outside crypto library's class iaik.security.rsa.RSAKeyFactory: the KeyFactory
// "RSA" engine the providers register. It makes iaik.security.rsa.RSAPublicKey / RSAPrivateKey
// objects from X.509 / PKCS#8 encodings and RSA key specs, and gives the specs back.
package iaik.security.rsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Builds the tree's RSAPublicKey and RSAPrivateKey from X.509 or PKCS#8 encodings and RSA key
 * specs, and gives specs back from any key of the platform RSA interfaces; decoding failures are
 * rethrown as InvalidKeySpecException with their message.
 */
public class RSAKeyFactory extends KeyFactorySpi {

  protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
    try {
      if (spec instanceof X509EncodedKeySpec)
        return new RSAPublicKey(((X509EncodedKeySpec)spec).getEncoded());
      if (spec instanceof RSAPublicKeySpec)
        return new RSAPublicKey((RSAPublicKeySpec)spec);
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
    throw new InvalidKeySpecException("Unsupported key spec " + spec);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
    try {
      if (spec instanceof PKCS8EncodedKeySpec)
        return new RSAPrivateKey(((PKCS8EncodedKeySpec)spec).getEncoded());
      if (spec instanceof RSAPrivateKeySpec)
        return new RSAPrivateKey((RSAPrivateKeySpec)spec);
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
    throw new InvalidKeySpecException("Unsupported key spec " + spec);
  }

  protected KeySpec engineGetKeySpec(Key key, Class specClass) throws InvalidKeySpecException {
    if (key instanceof java.security.interfaces.RSAPublicKey) {
      java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey)key;
      if (specClass.isAssignableFrom(RSAPublicKeySpec.class))
        return new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent());
      if (specClass.isAssignableFrom(X509EncodedKeySpec.class))
        return new X509EncodedKeySpec(key.getEncoded());
    } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
      java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey)key;
      // A request for RSAPrivateKeySpec or KeySpec also gets the CRT spec here, since that class
      // is a subclass of both; a key without CRT values falls to the plain spec.
      if (k instanceof RSAPrivateCrtKey && specClass.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
        RSAPrivateCrtKey c = (RSAPrivateCrtKey)k;
        return new RSAPrivateCrtKeySpec(c.getModulus(), c.getPublicExponent(), c.getPrivateExponent(), c.getPrimeP(),
          c.getPrimeQ(), c.getPrimeExponentP(), c.getPrimeExponentQ(), c.getCrtCoefficient());
      }
      if (specClass.isAssignableFrom(RSAPrivateKeySpec.class))
        return new RSAPrivateKeySpec(k.getModulus(), k.getPrivateExponent());
      if (specClass.isAssignableFrom(PKCS8EncodedKeySpec.class))
        return new PKCS8EncodedKeySpec(key.getEncoded());
    }
    throw new InvalidKeySpecException("Cannot give " + specClass.getName() + " for " + key);
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof RSAPublicKey || key instanceof RSAPrivateKey)
      return key;
    if (key instanceof java.security.interfaces.RSAPublicKey)
      return new RSAPublicKey((java.security.interfaces.RSAPublicKey)key);
    if (key instanceof java.security.interfaces.RSAPrivateKey)
      return new RSAPrivateKey((java.security.interfaces.RSAPrivateKey)key);
    throw new InvalidKeyException("Not an RSA key: " + key);
  }
}
