// Replacement for the outside crypto library's class iaik.security.rsa.RSAPublicKey: an RSA public
// key (modulus, public exponent), encoded as an X.509 SubjectPublicKeyInfo.
package iaik.security.rsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.RSAPublicKeySpec;

/**
 * Holds an RSA modulus and public exponent. decode takes a SubjectPublicKeyInfo, recognised by two
 * components with a BIT STRING second, or a bare PKCS#1 key. getEncoded always writes
 * SubjectPublicKeyInfo with rsaEncryption. Equality holds with any platform RSAPublicKey that has
 * the same two numbers.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey, Cloneable {

  private static final long serialVersionUID = 1L;

  private BigInteger modulus;
  private BigInteger publicExponent;

  /**
   * Leaves both numbers null, so hashCode and toString throw NullPointerException until decode
   * fills them.
   */
  protected RSAPublicKey() {
  }

  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
  }

  public RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
    this(key.getModulus(), key.getPublicExponent());
  }

  public RSAPublicKey(RSAPublicKeySpec spec) {
    this(spec.getModulus(), spec.getPublicExponent());
  }

  /** From a SubjectPublicKeyInfo (or a bare PKCS#1 RSAPublicKey) encoding. */
  public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      decode(DerCoder.decode(encoded));
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad RSA public key: " + e.getMessage());
    }
  }

  public RSAPublicKey(InputStream is) throws IOException, InvalidKeyException {
    try {
      decode(DerCoder.decode(is));
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad RSA public key: " + e.getMessage());
    }
  }

  public RSAPublicKey(ASN1Object obj) throws InvalidKeyException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws InvalidKeyException {
    try {
      ASN1Object key = obj;
      if (obj.countComponents() == 2 && obj.getComponentAt(1) instanceof BIT_STRING)
        key = DerCoder.decode((byte[])obj.getComponentAt(1).getValue());
      modulus = (BigInteger)key.getComponentAt(0).getValue();
      publicExponent = (BigInteger)key.getComponentAt(1).getValue();
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad RSA public key: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new InvalidKeyException("Bad RSA public key: " + e);
    }
  }

  /** The PKCS#1 RSAPublicKey: SEQUENCE { modulus, publicExponent }. */
  public byte[] getKeyEncoding() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(modulus));
    seq.addComponent(new INTEGER(publicExponent));
    return DerCoder.encode(seq);
  }

  /** The SubjectPublicKeyInfo: SEQUENCE { rsaEncryption, BIT STRING (PKCS#1 key) }. */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(AlgorithmID.rsaEncryption.toASN1Object());
    seq.addComponent(new BIT_STRING(getKeyEncoding()));
    return seq;
  }

  /** Raw RSA: message ^ e mod n. */
  public BigInteger crypt(BigInteger message) {
    return message.modPow(publicExponent, modulus);
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  public String getAlgorithm() {
    return "RSA";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  public boolean equals(Object o) {
    if (!(o instanceof java.security.interfaces.RSAPublicKey))
      return false;
    java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey)o;
    return modulus.equals(k.getModulus()) && publicExponent.equals(k.getPublicExponent());
  }

  public int hashCode() {
    return modulus.hashCode() ^ publicExponent.hashCode();
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public String toString() {
    return "RSA public key (" + modulus.bitLength() + " bits)";
  }
}
