package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import iaik.ixsil.util.URI;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An encryption algorithm named by its XML Encryption URI. A block cipher encrypts the data with a
 * key of its own (initEncrypt makes it, getEncoded gives it, initDecrypt takes it back); a key
 * transport algorithm wraps that key for a recipient (setPublicKey) and unwraps it again
 * (setPrivateKey). Made by EncryptionAlgorithmFactory.
 */
public abstract class EncryptionAlgorithm {

  private URI uri;

  EncryptionAlgorithm(URI uri) {
    this.uri = uri;
  }

  public URI getURI() {
    return uri;
  }

  private EncryptionAlgorithmException unsupported() {
    Object[] args = { uri };
    return new EncryptionAlgorithmException("EncryptionAlgorithm.01", args);
  }

  public void setPublicKey(PublicKey key) throws EncryptionAlgorithmException {
    throw unsupported();
  }

  public void setPrivateKey(PrivateKey key) throws EncryptionAlgorithmException {
    throw unsupported();
  }

  /**
   * Makes the key on the first call and a new IV on every call.
   */
  public void initEncrypt() throws EncryptionAlgorithmException {
    throw unsupported();
  }

  public void initDecrypt(byte[] key, byte[] iv) throws EncryptionAlgorithmException {
    throw unsupported();
  }

  public abstract byte[] encrypt(byte[] data) throws EncryptionAlgorithmException;

  public abstract byte[] decrypt(byte[] data) throws EncryptionAlgorithmException;

  /**
   * The Base64 text of the current IV, or null for an algorithm without one.
   */
  public String getIVparameters() throws EncryptionAlgorithmException {
    return null;
  }

  /**
   * The bytes of the algorithm's own key, or null for an algorithm without one.
   */
  public byte[] getEncoded() {
    return null;
  }
}
