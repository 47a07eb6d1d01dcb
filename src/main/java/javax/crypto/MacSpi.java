/*
 * Abstract engine behind Mac, covering init, single-byte and range updates, finishing, reset and
 * the reported MAC length.
 */
package javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

public abstract class MacSpi {

  protected abstract int engineGetMacLength();

  protected abstract void engineInit(Key key, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException, InvalidKeyException;

  protected abstract void engineUpdate(byte input);

  protected abstract void engineUpdate(byte[] input, int offset, int l);

  protected abstract byte[] engineDoFinal();

  protected abstract void engineReset();

  /**
   * Refuses cloning by default; an engine that implements Cloneable must override this for
   * Mac.clone to succeed.
   */
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

}
