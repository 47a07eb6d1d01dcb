// Replacement for the outside crypto library's class iaik.security.rsa.RSAPrivateKey: an RSA private
// key with its CRT values, encoded as PKCS#8 (reads PKCS#8 or a bare PKCS#1 RSAPrivateKey).
package iaik.security.rsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

/**
 * Holds the numbers of an RSA private key, and each public constructor fills them and then calls
 * createPrivateKeyInfo. Encoded input counts as PKCS#8 when its second component is a SEQUENCE,
 * and otherwise as a bare PKCS#1 key of nine components.
 */
public class RSAPrivateKey extends PrivateKeyInfo implements RSAPrivateCrtKey {

  private static final long serialVersionUID = 1L;

  private static final BigInteger ZERO = BigInteger.ZERO;

  private BigInteger modulus;
  private BigInteger publicExponent = ZERO;
  private BigInteger privateExponent;
  private BigInteger primeP = ZERO;
  private BigInteger primeQ = ZERO;
  private BigInteger primeExponentP = ZERO;
  private BigInteger primeExponentQ = ZERO;
  private BigInteger crtCoefficient = ZERO;

  protected RSAPrivateKey() {
    private_key_algorithm = AlgorithmID.rsaEncryption;
  }

  /**
   * With only the modulus and private exponent, the public exponent and CRT values stay zero, so
   * getPublicKey gives exponent zero and encode writes zeros for them.
   */
  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
    this();
    this.modulus = modulus;
    this.privateExponent = privateExponent;
    createPrivateKeyInfo();
  }

  public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
                       BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP,
                       BigInteger primeExponentQ, BigInteger crtCoefficient) {
    this();
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    this.privateExponent = privateExponent;
    this.primeP = primeP;
    this.primeQ = primeQ;
    this.primeExponentP = primeExponentP;
    this.primeExponentQ = primeExponentQ;
    this.crtCoefficient = crtCoefficient;
    createPrivateKeyInfo();
  }

  public RSAPrivateKey(RSAPrivateKeySpec spec) {
    this();
    modulus = spec.getModulus();
    privateExponent = spec.getPrivateExponent();
    if (spec instanceof RSAPrivateCrtKeySpec) {
      RSAPrivateCrtKeySpec crt = (RSAPrivateCrtKeySpec)spec;
      publicExponent = crt.getPublicExponent();
      primeP = crt.getPrimeP();
      primeQ = crt.getPrimeQ();
      primeExponentP = crt.getPrimeExponentP();
      primeExponentQ = crt.getPrimeExponentQ();
      crtCoefficient = crt.getCrtCoefficient();
    }
    createPrivateKeyInfo();
  }

  public RSAPrivateKey(java.security.interfaces.RSAPrivateKey key) {
    this();
    modulus = key.getModulus();
    privateExponent = key.getPrivateExponent();
    if (key instanceof RSAPrivateCrtKey) {
      RSAPrivateCrtKey crt = (RSAPrivateCrtKey)key;
      publicExponent = crt.getPublicExponent();
      primeP = crt.getPrimeP();
      primeQ = crt.getPrimeQ();
      primeExponentP = crt.getPrimeExponentP();
      primeExponentQ = crt.getPrimeExponentQ();
      crtCoefficient = crt.getCrtCoefficient();
    }
    createPrivateKeyInfo();
  }

  /** From a PKCS#8 or a bare PKCS#1 encoding. */
  public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    this();
    try {
      decodeAny(DerCoder.decode(encoded));
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad RSA private key: " + e.getMessage());
    }
  }

  public RSAPrivateKey(InputStream is) throws IOException, InvalidKeyException {
    this();
    try {
      decodeAny(DerCoder.decode(is));
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad RSA private key: " + e.getMessage());
    }
  }

  public RSAPrivateKey(ASN1Object obj) throws InvalidKeyException {
    this();
    decodeAny(obj);
  }

  private void decodeAny(ASN1Object obj) throws InvalidKeyException {
    try {
      // Read as version, algorithm and key bytes, where the third value must hold the PKCS#1
      // encoding; anything else goes straight to decodeKey.
      if (obj.countComponents() >= 3 && obj.getComponentAt(1) instanceof SEQUENCE) {
        // PKCS#8 PrivateKeyInfo
        private_key_algorithm = new AlgorithmID(obj.getComponentAt(1));
        decode((byte[])obj.getComponentAt(2).getValue());
      } else {
        decodeKey(obj);
      }
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad RSA private key: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new InvalidKeyException("Bad RSA private key: " + e);
    }
    createPrivateKeyInfo();
  }

  protected void decode(byte[] key) throws InvalidKeyException {
    try {
      decodeKey(DerCoder.decode(key));
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad RSA private key: " + e.getMessage());
    }
  }

  private void decodeKey(ASN1Object k) throws InvalidKeyException {
    try {
      // Component 0, the version, is not read; components 1 to 8 must all be INTEGERs, or the
      // ClassCastException becomes an InvalidKeyException.
      if (k.countComponents() < 9)
        throw new InvalidKeyException("RSA private key needs 9 components");
      modulus = integer(k, 1);
      publicExponent = integer(k, 2);
      privateExponent = integer(k, 3);
      primeP = integer(k, 4);
      primeQ = integer(k, 5);
      primeExponentP = integer(k, 6);
      primeExponentQ = integer(k, 7);
      crtCoefficient = integer(k, 8);
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad RSA private key: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new InvalidKeyException("Bad RSA private key: " + e);
    }
  }

  private static BigInteger integer(ASN1Object k, int i) throws CodingException {
    return (BigInteger)k.getComponentAt(i).getValue();
  }

  /** The PKCS#1 RSAPrivateKey encoding. */
  protected byte[] encode() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(0));
    seq.addComponent(new INTEGER(modulus));
    seq.addComponent(new INTEGER(publicExponent));
    seq.addComponent(new INTEGER(privateExponent));
    seq.addComponent(new INTEGER(primeP));
    seq.addComponent(new INTEGER(primeQ));
    seq.addComponent(new INTEGER(primeExponentP));
    seq.addComponent(new INTEGER(primeExponentQ));
    seq.addComponent(new INTEGER(crtCoefficient));
    return DerCoder.encode(seq);
  }

  /** Raw RSA: message ^ d mod n. */
  public BigInteger crypt(BigInteger message) {
    return message.modPow(privateExponent, modulus);
  }

  /** The matching public key (needs the public exponent). */
  public PublicKey getPublicKey() {
    return new RSAPublicKey(modulus, publicExponent);
  }

  public String getAlgorithm() {
    return "RSA";
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getPrivateExponent() {
    return privateExponent;
  }

  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  public BigInteger getPrimeP() {
    return primeP;
  }

  public BigInteger getPrimeQ() {
    return primeQ;
  }

  public BigInteger getPrimeExponentP() {
    return primeExponentP;
  }

  public BigInteger getPrimeExponentQ() {
    return primeExponentQ;
  }

  public BigInteger getCrtCoefficient() {
    return crtCoefficient;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public String toString() {
    return "RSA private key (" + modulus.bitLength() + " bits)";
  }
}
