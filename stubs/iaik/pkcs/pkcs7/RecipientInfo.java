// Replacement for the outside crypto library's class iaik.pkcs.pkcs7.RecipientInfo: one recipient of
// PKCS#7 enveloped data (its certificate's issuer and serial number, and the content key encrypted
// with its public key, RSA PKCS#1 v1.5 or OAEP).
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RecipientInfo {

  private IssuerAndSerialNumber issuerAndSerialNumber;
  private AlgorithmID keyEncryptionAlgorithm;
  private byte[] encryptedKey;
  private PublicKey publicKey;

  public RecipientInfo() {
  }

  public RecipientInfo(X509Certificate recipient, AlgorithmID keyEncryptionAlgorithm) throws NoSuchAlgorithmException {
    issuerAndSerialNumber = new IssuerAndSerialNumber(recipient);
    this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    publicKey = recipient.getPublicKey();
    keyCipher();
  }

  public RecipientInfo(ASN1Object obj) throws CodingException {
    issuerAndSerialNumber = new IssuerAndSerialNumber(obj.getComponentAt(1));
    keyEncryptionAlgorithm = new AlgorithmID(obj.getComponentAt(2));
    encryptedKey = (byte[])obj.getComponentAt(3).getValue();
  }

  private Cipher keyCipher() throws NoSuchAlgorithmException {
    try {
      return Cipher.getInstance(keyEncryptionAlgorithm.getImplementationName());
    } catch (javax.crypto.NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
  }

  /** Encrypts the content key for this recipient. */
  public void encryptKey(SecretKey key) throws PKCSException {
    try {
      Cipher c = keyCipher();
      c.init(Cipher.ENCRYPT_MODE, publicKey);
      encryptedKey = c.doFinal(key.getEncoded());
    } catch (GeneralSecurityException e) {
      throw new PKCSException("Cannot encrypt the content key: " + e);
    }
  }

  /** Decrypts the content key with the recipient's private key (a key of algorithm "RAW"). */
  public SecretKey decryptKey(PrivateKey key) throws PKCSException, InvalidKeyException {
    try {
      Cipher c = keyCipher();
      c.init(Cipher.DECRYPT_MODE, key);
      return new SecretKeySpec(c.doFinal(encryptedKey), "RAW");
    } catch (InvalidKeyException e) {
      throw e;
    } catch (GeneralSecurityException e) {
      throw new PKCSException("Cannot decrypt the content key: " + e);
    }
  }

  boolean hasEncryptedKey() {
    return encryptedKey != null;
  }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return issuerAndSerialNumber;
  }

  public AlgorithmID getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm;
  }

  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(0));
    seq.addComponent(issuerAndSerialNumber.toASN1Object());
    seq.addComponent(keyEncryptionAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey));
    return seq;
  }
}
