package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import iaik.ixsil.util.URI;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * RSA key transport: wraps a data key with a recipient's public key and unwraps it with the
 * private key, which may be one of the toolkit's confined keys (the installed providers pick the
 * cipher that takes the key).
 */
class KeyTransportAlgorithm extends EncryptionAlgorithm {

  private String transformation;
  private Key key;

  KeyTransportAlgorithm(URI uri, String transformation) {
    super(uri);
    this.transformation = transformation;
  }

  public void setPublicKey(PublicKey key) {
    this.key = key;
  }

  public void setPrivateKey(PrivateKey key) {
    this.key = key;
  }

  private byte[] run(int mode, byte[] data) throws EncryptionAlgorithmException {
    if (key == null || data == null) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.03");
    }
    try {
      Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(mode, key);
      return cipher.doFinal(data);
    }
    catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.04", e);
    }
  }

  public byte[] encrypt(byte[] data) throws EncryptionAlgorithmException {
    return run(Cipher.ENCRYPT_MODE, data);
  }

  public byte[] decrypt(byte[] data) throws EncryptionAlgorithmException {
    return run(Cipher.DECRYPT_MODE, data);
  }
}
