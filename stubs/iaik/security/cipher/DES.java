// Replacement for the outside crypto library's class iaik.security.cipher.DES: the DES block cipher
// on raw 8-byte keys whatever their algorithm name, run by Bouncy Castle's DESEngine. Registered
// by the providers as Cipher "DES" (alias DES-CBC).
package iaik.security.cipher;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;

public class DES extends BufferedCipher {

  public DES() {
    super("DES");
  }

  BlockCipher newEngine() {
    return new DESEngine();
  }

  String platformParameters() {
    return "DES";
  }

  void checkKeyLength(int length) throws InvalidKeyException {
    if (length != 8)
      throw new InvalidKeyException("DES keys are 8 bytes, not " + length);
  }
}
