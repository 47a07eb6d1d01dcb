/*
 * A pass-through cipher engine: every update or final call copies the input bytes unchanged, and
 * init, mode and padding settings are ignored. It reports a block size of 1 and an output size
 * equal to the input size.
 */
package javax.crypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

class NullCipherSpi extends CipherSpi {

  /**
   * Holds no buffered data, so finishing is identical to a single update.
   */
  protected int engineDoFinal(byte[] input, int entryOffset, int l, byte[] output,
      int outputOffset) throws ShortBufferException
  {
    return engineUpdate(input, entryOffset, l, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int entryOffset, int l) {
    return engineUpdate(input, entryOffset, l);
  }

  protected int engineUpdate(byte[] input, int entryOffset, int l, byte[] output,
      int outputOffset) throws ShortBufferException
  {
    // Any copy failure, including a null array, a negative length or a range past either end, is
    // reported as ShortBufferException; for example, copying 8 bytes to offset 4 of a 10-byte
    // output fails.
    try {
      System.arraycopy(input, entryOffset, output, outputOffset, l);
      return l;
    } catch (Exception ex) {
      throw new ShortBufferException("Output buffer to small.");
    }
  }

  protected byte[] engineUpdate(byte[] input, int entryOffset, int l) {
    // Exactly l bytes come back; for example, offset 2 and l 3 yield input[2..4].
    byte[] output = new byte[l];
    System.arraycopy(input, entryOffset, output, 0, l);
    return output;
  }

  protected void engineInit(int mode, Key key, AlgorithmParameterSpec params,
      SecureRandom random)
  {
    // do nothing
  }

  protected void engineInit(int mode, Key key, SecureRandom random) {
    // do nothing
  }

  public AlgorithmParameters engineGetParameters() {
    return null;
  }

  public void engineInit(int mode, Key key, AlgorithmParameters params,
      SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // do nothing
  }

  protected byte[] engineGetIV() {
    // do nothing
    return null;
  }

  protected int engineGetOutputSize(int inputLen) {
    return inputLen;
  }

  protected int engineGetBlockSize() {
    return 1;
  }

  protected void engineSetPadding(String algrithm) {
    // do nothing
  }

  protected void engineSetMode(String mode) {
    // do nothing
  }

  protected NullCipherSpi() {
    // intentionally blank
  }

}
