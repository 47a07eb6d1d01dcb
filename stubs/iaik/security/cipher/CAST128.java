// Replacement for the outside crypto library's class iaik.security.cipher.CAST128: the CAST-128
// (CAST5) block cipher, which the platform lacks, run by Bouncy Castle's CAST5Engine. Registered by
// the providers as Cipher "CAST128" (aliases CAST5, CAST).
package iaik.security.cipher;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.CAST5Engine;

public class CAST128 extends BufferedCipher {

  public CAST128() {
    super("CAST128");
  }

  BlockCipher newEngine() {
    return new CAST5Engine();
  }

  void checkKeyLength(int length) throws InvalidKeyException {
    if (length < 5 || length > 16)
      throw new InvalidKeyException("CAST128 keys are 5 to 16 bytes, not " + length);
  }
}
