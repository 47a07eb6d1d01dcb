// Part of the replacement for the outside crypto library's iaik.security.mac package: the common
// MacSpi of its HMACs, handing the work to the platform's HMAC (SunJCE) with the raw key bytes.
package iaik.security.mac;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.spec.SecretKeySpec;

abstract class HMac extends MacSpi {

  private final Mac mac;

  HMac(String name) {
    try {
      mac = Mac.getInstance(name, "SunJCE");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(name + " is missing from the platform: " + e);
    }
  }

  protected int engineGetMacLength() {
    return mac.getMacLength();
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null)
      throw new InvalidAlgorithmParameterException("HMAC takes no parameters");
    byte[] raw = key == null ? null : key.getEncoded();
    if (raw == null || raw.length == 0)
      throw new InvalidKeyException("Key has no raw encoding");
    mac.init(new SecretKeySpec(raw, mac.getAlgorithm()));
  }

  protected void engineUpdate(byte input) {
    mac.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    mac.update(input, offset, len);
  }

  protected byte[] engineDoFinal() {
    return mac.doFinal();
  }

  protected void engineReset() {
    mac.reset();
  }
}
