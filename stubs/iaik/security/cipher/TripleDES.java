// Replacement for the outside crypto library's class iaik.security.cipher.TripleDES: triple DES
// (EDE) on raw keys of 16 or 24 bytes whatever their algorithm name ("3DES", "DESede"), run by
// Bouncy Castle's DESedeEngine. Registered by the providers as Cipher "DESede" (aliases 3DES,
// DES-EDE3-CBC).
package iaik.security.cipher;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;

public class TripleDES extends BufferedCipher {

  public TripleDES() {
    super("DESede");
  }

  BlockCipher newEngine() {
    return new DESedeEngine();
  }

  String platformParameters() {
    return "DESede";
  }

  void checkKeyLength(int length) throws InvalidKeyException {
    if (length != 16 && length != 24)
      throw new InvalidKeyException("Triple DES keys are 16 or 24 bytes, not " + length);
  }
}
