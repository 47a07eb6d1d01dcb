// Replacement for the outside crypto library's class iaik.security.cipher.Rijndael: the AES block
// cipher on raw keys of 16, 24 or 32 bytes whatever their algorithm name, run by Bouncy Castle's
// AESEngine. Registered by iaik.security.provider.IAIK as Cipher "Rijndael" (alias AES); it serves ECB and CBC,
// other modes fall through to the platform's provider.
package iaik.security.cipher;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;

public class Rijndael extends BufferedCipher {

  public Rijndael() {
    super("Rijndael");
  }

  BlockCipher newEngine() {
    return AESEngine.newInstance();
  }

  String platformParameters() {
    return "AES";
  }

  void checkKeyLength(int length) throws InvalidKeyException {
    if (length != 16 && length != 24 && length != 32)
      throw new InvalidKeyException("AES keys are 16, 24 or 32 bytes, not " + length);
  }
}
