/*
 * Runs a block cipher in CBC mode with PKCS5 padding through the platform Cipher. For encryption,
 * initEncrypt makes a key on its first call and a new random IV on every call. For decryption,
 * initDecrypt takes the key and IV from the caller. Both then prepare one shared cipher, so
 * encrypt and decrypt act in whichever direction the last init chose. The key and IV stay in
 * fields for getEncoded and getIVparameters.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.utils.Util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher in CBC mode (triple-DES, AES); the platform's cipher does the work.
 */
class BlockEncryptionAlgorithm extends EncryptionAlgorithm {

  private String cipherName;
  private int keyBits;
  private byte[] key;
  private byte[] iv;
  private Cipher cipher;
  /**
   * One static generator is used by every instance for both keys and IVs.
   */
  private static SecureRandom random = new SecureRandom();

  BlockEncryptionAlgorithm(URI uri, String cipherName, int keyBits) {
    super(uri);
    this.cipherName = cipherName;
    this.keyBits = keyBits;
  }

  private void init(int mode) throws EncryptionAlgorithmException {
    try {
      // The transformation is built from cipherName, so "AES" gives "AES/CBC/PKCS5Padding".
      cipher = Cipher.getInstance(cipherName + "/CBC/PKCS5Padding");
      cipher.init(mode, new SecretKeySpec(key, cipherName), new IvParameterSpec(iv));
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.02", e);
    }
  }

  public void initEncrypt() throws EncryptionAlgorithmException {
    try {
      // A key that is already set, from an earlier call or from initDecrypt, is kept, so a second
      // initEncrypt reuses it with a new IV.
      if (key == null) {
        KeyGenerator generator = KeyGenerator.getInstance(cipherName);
        generator.init(keyBits, random);
        key = generator.generateKey().getEncoded();
      }
      // The IV is one block long: 16 bytes for AES, 8 for DESede.
      iv = new byte[Cipher.getInstance(cipherName + "/CBC/PKCS5Padding").getBlockSize()];
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.02", e);
    }
    random.nextBytes(iv);
    init(Cipher.ENCRYPT_MODE);
  }

  public void initDecrypt(byte[] key, byte[] iv) throws EncryptionAlgorithmException {
    if (key == null || iv == null) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.03");
    }
    this.key = key;
    this.iv = iv;
    init(Cipher.DECRYPT_MODE);
  }

  private byte[] run(byte[] data) throws EncryptionAlgorithmException {
    // The cipher stays null until initEncrypt or initDecrypt has succeeded.
    if (cipher == null || data == null) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.03");
    }
    try {
      // doFinal handles the whole array in one call, adding the padding when encrypting and
      // removing it when decrypting.
      return cipher.doFinal(data);
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.04", e);
    }
  }

  public byte[] encrypt(byte[] data) throws EncryptionAlgorithmException {
    return run(data);
  }

  public byte[] decrypt(byte[] data) throws EncryptionAlgorithmException {
    return run(data);
  }

  public String getIVparameters() throws EncryptionAlgorithmException {
    if (iv == null) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.03");
    }
    try {
      // The IV goes out as Base64 text, decoded as ISO-8859-1.
      return new String(Util.Base64Encode(iv), IXSILConstants.JAVA_ENCODING_ISO88591_);
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.02", e);
    }
  }

  public byte[] getEncoded() {
    // This is null until initEncrypt makes a key or initDecrypt sets one.
    return key;
  }
}
