// Part of the replacement for the outside crypto library's iaik.security.cipher package: the common
// CipherSpi of its ciphers that the platform also has (RC2, RC4, the password-based ciphers). It
// hands the work to the platform's cipher (SunJCE), with the raw key bytes under the platform's
// key name.
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every engine call goes to one SunJCE Cipher. That Cipher is made on first use, or made again
 * when a padding is set. Keys go in as a SecretKeySpec of their raw encoded bytes under the
 * platform key name, so a key with no raw encoding gets InvalidKeyException. Key size is the raw
 * length in bits: 16 bytes give 128.
 */
class PlatformCipher extends CipherSpi {

  private final String name;
  private final String keyName;
  private String mode;
  private Cipher cipher;

  /** name: the platform's cipher; keyName: the platform's name for its keys. */
  PlatformCipher(String name, String keyName) {
    this.name = name;
    this.keyName = keyName;
  }

  private Cipher cipher() {
    try {
      if (cipher == null)
        cipher = Cipher.getInstance(name, "SunJCE");
      return cipher;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(name + " is missing from the platform: " + e);
    }
  }

  protected void engineSetMode(String mode) {
    this.mode = mode;
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    try {
      cipher = Cipher.getInstance(name + "/" + (mode == null ? "ECB" : mode) + "/" + padding, "SunJCE");
    } catch (GeneralSecurityException e) {
      throw new NoSuchPaddingException(name + " has no mode " + mode + " with padding " + padding);
    }
  }

  private Key platformKey(Key key) throws InvalidKeyException {
    byte[] raw = key == null ? null : key.getEncoded();
    if (raw == null || raw.length == 0)
      throw new InvalidKeyException("Key has no raw encoding");
    return new SecretKeySpec(raw, keyName);
  }

  protected int engineGetBlockSize() {
    return cipher().getBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    return cipher().getOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return cipher().getIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    return cipher().getParameters();
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    cipher().init(opmode, platformKey(key), random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher().init(opmode, platformKey(key), params, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher().init(opmode, platformKey(key), params, random);
  }

  protected byte[] engineUpdate(byte[] input, int offset, int len) {
    return cipher().update(input, offset, len);
  }

  protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException {
    return cipher().update(input, offset, len, output, outOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
    return input == null ? cipher().doFinal() : cipher().doFinal(input, offset, len);
  }

  protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return input == null ? cipher().doFinal(output, outOffset) : cipher().doFinal(input, offset, len, output, outOffset);
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return platformKey(key).getEncoded().length * 8;
  }
}
