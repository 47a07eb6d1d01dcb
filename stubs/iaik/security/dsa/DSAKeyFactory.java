// Replacement for the outside crypto library's class iaik.security.dsa.DSAKeyFactory: the KeyFactory
// "DSA" engine the providers register; makes iaik.security.dsa keys from encodings and specs.
package iaik.security.dsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Builds this package's DSA keys from X.509 or PKCS#8 encodings or from DSA key specs, and
 * rebuilds any other DSA key as one of them. Decoding errors come back as InvalidKeySpecException,
 * and other spec classes or key types are refused.
 */
public class DSAKeyFactory extends KeyFactorySpi {

  protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
    try {
      if (spec instanceof X509EncodedKeySpec)
        return new DSAPublicKey(((X509EncodedKeySpec)spec).getEncoded());
      if (spec instanceof DSAPublicKeySpec)
        return new DSAPublicKey((DSAPublicKeySpec)spec);
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
    throw new InvalidKeySpecException("Unsupported key spec " + spec);
  }

  protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
    try {
      if (spec instanceof PKCS8EncodedKeySpec)
        return new DSAPrivateKey(((PKCS8EncodedKeySpec)spec).getEncoded());
      if (spec instanceof DSAPrivateKeySpec)
        return new DSAPrivateKey((DSAPrivateKeySpec)spec);
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
    throw new InvalidKeySpecException("Unsupported key spec " + spec);
  }

  protected KeySpec engineGetKeySpec(Key key, Class specClass) throws InvalidKeySpecException {
    if (key instanceof java.security.interfaces.DSAPublicKey) {
      java.security.interfaces.DSAPublicKey k = (java.security.interfaces.DSAPublicKey)key;
      if (specClass.isAssignableFrom(DSAPublicKeySpec.class))
        return new DSAPublicKeySpec(k.getY(), k.getParams().getP(), k.getParams().getQ(), k.getParams().getG());
      if (specClass.isAssignableFrom(X509EncodedKeySpec.class))
        return new X509EncodedKeySpec(key.getEncoded());
    } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
      java.security.interfaces.DSAPrivateKey k = (java.security.interfaces.DSAPrivateKey)key;
      if (specClass.isAssignableFrom(DSAPrivateKeySpec.class))
        return new DSAPrivateKeySpec(k.getX(), k.getParams().getP(), k.getParams().getQ(), k.getParams().getG());
      if (specClass.isAssignableFrom(PKCS8EncodedKeySpec.class))
        return new PKCS8EncodedKeySpec(key.getEncoded());
    }
    throw new InvalidKeySpecException("Cannot give " + specClass.getName() + " for " + key);
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (key instanceof DSAPublicKey || key instanceof DSAPrivateKey)
      return key;
    if (key instanceof java.security.interfaces.DSAPublicKey) {
      java.security.interfaces.DSAPublicKey k = (java.security.interfaces.DSAPublicKey)key;
      return new DSAPublicKey(k.getY(), k.getParams());
    }
    if (key instanceof java.security.interfaces.DSAPrivateKey) {
      java.security.interfaces.DSAPrivateKey k = (java.security.interfaces.DSAPrivateKey)key;
      return new DSAPrivateKey(k.getX(), k.getParams());
    }
    throw new InvalidKeyException("Not a DSA key: " + key);
  }
}
