package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import iaik.ixsil.util.URI;

/**
 * Makes the encryption algorithm an XML Encryption algorithm URI names: the block ciphers
 * triple-DES and AES in CBC mode, and RSA key transport with PKCS#1 v1.5 or OAEP padding.
 */
public class EncryptionAlgorithmFactory {

  public static final String TRIPLEDES_CBC = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
  public static final String AES128_CBC = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
  public static final String AES192_CBC = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
  public static final String AES256_CBC = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
  public static final String RSA_1_5 = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
  public static final String RSA_OAEP_MGF1P = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";

  public static EncryptionAlgorithmFactory createFactory() {
    return new EncryptionAlgorithmFactory();
  }

  public EncryptionAlgorithm createEncryptionAlgorithm(URI uri) throws EncryptionAlgorithmException {
    String name = uri.toString();
    if (name.equals(TRIPLEDES_CBC)) {
      return new BlockEncryptionAlgorithm(uri, "DESede", 168);
    }
    if (name.equals(AES128_CBC)) {
      return new BlockEncryptionAlgorithm(uri, "AES", 128);
    }
    if (name.equals(AES192_CBC)) {
      return new BlockEncryptionAlgorithm(uri, "AES", 192);
    }
    if (name.equals(AES256_CBC)) {
      return new BlockEncryptionAlgorithm(uri, "AES", 256);
    }
    if (name.equals(RSA_1_5)) {
      return new KeyTransportAlgorithm(uri, "RSA/ECB/PKCS1Padding");
    }
    if (name.equals(RSA_OAEP_MGF1P)) {
      // The toolkit's RSA cipher selects OAEP (SHA-1, MGF1) by this mode name.
      return new KeyTransportAlgorithm(uri, "RSA/OAEP/PKCS1Padding");
    }
    Object[] args = { name };
    throw new EncryptionAlgorithmException("EncryptionAlgorithmFactory.01", args);
  }
}
