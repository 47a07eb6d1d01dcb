// Part of the replacement for the outside crypto library's iaik.security.cipher package: the
// common CipherSpi of its block ciphers (modes ECB and CBC, paddings NoPadding and PKCS5Padding),
// running a Bouncy Castle block cipher engine. Other modes and paddings are refused, so that the
// platform's own provider answers them.
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Implements CipherSpi for the package's block ciphers by handing the work to a Bouncy Castle
 * buffered block cipher, which each engineInit rebuilds from newEngine() and the mode and padding
 * chosen beforehand. engineSetMode accepts only ECB or CBC. engineSetPadding accepts only
 * NoPadding, or PKCS5Padding or PKCS7Padding, which both map to Bouncy Castle's PKCS7Padding. In
 * CBC mode the IV comes from an IvParameterSpec; when encrypting with no parameters, a random IV
 * of one block is drawn instead, and decrypting without an IV is refused. Bouncy Castle's padding
 * and data-length errors surface as BadPaddingException and IllegalBlockSizeException.
 */
abstract class BufferedCipher extends CipherSpi {

  private final String name;
  // A bare name ("AES") is the raw block function, ECB without padding: AnsiRandom chains
  // encrypt-decrypt-encrypt over single blocks with it.
  private boolean cbc = false;
  private boolean padding = false;
  private byte[] iv;
  private BufferedBlockCipher cipher;

  BufferedCipher(String name) {
    this.name = name;
  }

  abstract BlockCipher newEngine();

  /** The platform's name for this cipher's IV parameters, or null if the platform has none. */
  String platformParameters() {
    return null;
  }

  abstract void checkKeyLength(int length) throws InvalidKeyException;

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (mode.equalsIgnoreCase("CBC"))
      cbc = true;
    else if (mode.equalsIgnoreCase("ECB"))
      cbc = false;
    else
      throw new NoSuchAlgorithmException(name + " has no mode " + mode);
  }

  protected void engineSetPadding(String pad) throws NoSuchPaddingException {
    if (pad.equalsIgnoreCase("PKCS5Padding") || pad.equalsIgnoreCase("PKCS7Padding"))
      padding = true;
    else if (pad.equalsIgnoreCase("NoPadding"))
      padding = false;
    else
      throw new NoSuchPaddingException(name + " has no padding " + pad);
  }

  protected int engineGetBlockSize() {
    return newEngine().getBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    int bs = engineGetBlockSize();
    return cipher == null ? inputLen + bs : cipher.getOutputSize(inputLen) + bs;
  }

  protected byte[] engineGetIV() {
    return iv == null ? null : iv.clone();
  }

  protected AlgorithmParameters engineGetParameters() {
    if (iv == null || platformParameters() == null)
      return null;
    try {
      AlgorithmParameters p = AlgorithmParameters.getInstance(platformParameters(), "SunJCE");
      p.init(new IvParameterSpec(iv));
      return p;
    } catch (Exception e) {
      return null;
    }
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    AlgorithmParameterSpec spec = null;
    if (params != null) {
      try {
        spec = params.getParameterSpec(IvParameterSpec.class);
      } catch (Exception e) {
        throw new InvalidAlgorithmParameterException("Parameters hold no IV: " + e);
      }
    }
    engineInit(opmode, key, spec, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    byte[] raw = key == null ? null : key.getEncoded();
    if (raw == null)
      throw new InvalidKeyException("Key has no raw encoding");
    checkKeyLength(raw.length);
    boolean encrypt = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
    BlockCipher engine = newEngine();
    int bs = engine.getBlockSize();
    iv = null;
    if (cbc) {
      if (params instanceof IvParameterSpec) {
        iv = ((IvParameterSpec)params).getIV();
      } else if (params != null) {
        throw new InvalidAlgorithmParameterException("IvParameterSpec expected");
      } else if (encrypt) {
        iv = new byte[bs];
        (random != null ? random : new SecureRandom()).nextBytes(iv);
      } else {
        throw new InvalidAlgorithmParameterException("Decrypting in CBC mode needs an IV");
      }
      if (iv.length != bs)
        throw new InvalidAlgorithmParameterException("IV must be " + bs + " bytes");
      engine = CBCBlockCipher.newInstance(engine);
    }
    cipher = padding ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding()) : new DefaultBufferedBlockCipher(engine);
    try {
      cipher.init(encrypt, iv != null ? new ParametersWithIV(new KeyParameter(raw), iv) : new KeyParameter(raw));
    } catch (IllegalArgumentException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  protected byte[] engineUpdate(byte[] input, int offset, int len) {
    byte[] out = new byte[cipher.getUpdateOutputSize(len)];
    int n = cipher.processBytes(input, offset, len, out, 0);
    return n == out.length ? out : java.util.Arrays.copyOf(out, n);
  }

  protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException {
    if (output.length - outOffset < cipher.getUpdateOutputSize(len))
      throw new ShortBufferException("Output buffer too short");
    return cipher.processBytes(input, offset, len, output, outOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
    byte[] out = new byte[cipher.getOutputSize(len)];
    int n = 0;
    if (len > 0)
      n = cipher.processBytes(input, offset, len, out, 0);
    n += finish(out, n);
    return n == out.length ? out : java.util.Arrays.copyOf(out, n);
  }

  protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    byte[] out = engineDoFinal(input, offset, len);
    if (output.length - outOffset < out.length)
      throw new ShortBufferException("Output buffer too short");
    System.arraycopy(out, 0, output, outOffset, out.length);
    return out.length;
  }

  private int finish(byte[] out, int off) throws IllegalBlockSizeException, BadPaddingException {
    try {
      return cipher.doFinal(out, off);
    } catch (InvalidCipherTextException e) {
      throw new BadPaddingException(e.getMessage());
    } catch (org.bouncycastle.crypto.DataLengthException e) {
      throw new IllegalBlockSizeException(e.getMessage());
    }
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return key.getEncoded().length * 8;
  }
}
