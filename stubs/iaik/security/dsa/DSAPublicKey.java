// Replacement for the outside crypto library's class iaik.security.dsa.DSAPublicKey: a DSA public key
// (y and the parameters p, q, g), encoded as an X.509 SubjectPublicKeyInfo.
package iaik.security.dsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.DSAPublicKeySpec;

/**
 * Encoded as a SEQUENCE of an algorithm ID carrying p, q and g, then a BIT STRING holding y as a
 * DER INTEGER. Decoding reads the same layout, and bad input gives InvalidKeyException. Equality
 * needs equal y and parameters, but the hash uses y alone.
 */
public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {

  private static final long serialVersionUID = 1L;

  private BigInteger y;
  private DSAParams params;

  public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
    this.y = y;
    params = new DSAParams(p, q, g);
  }

  public DSAPublicKey(BigInteger y, java.security.interfaces.DSAParams params) {
    this(y, params.getP(), params.getQ(), params.getG());
  }

  public DSAPublicKey(DSAPublicKeySpec spec) {
    this(spec.getY(), spec.getP(), spec.getQ(), spec.getG());
  }

  public DSAPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      decode(DerCoder.decode(encoded));
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad DSA public key: " + e.getMessage());
    }
  }

  public DSAPublicKey(ASN1Object obj) throws InvalidKeyException {
    decode(obj);
  }

  private void decode(ASN1Object obj) throws InvalidKeyException {
    try {
      AlgorithmID alg = new AlgorithmID(obj.getComponentAt(0));
      params = new DSAParams(alg.getParameter());
      y = (BigInteger)DerCoder.decode((byte[])obj.getComponentAt(1).getValue()).getValue();
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad DSA public key: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new InvalidKeyException("Bad DSA public key: " + e);
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new AlgorithmID(AlgorithmID.dsaX957.getAlgorithm(), params.toASN1Object()).toASN1Object());
    seq.addComponent(new BIT_STRING(DerCoder.encode(new INTEGER(y))));
    return seq;
  }

  public BigInteger getY() {
    return y;
  }

  public java.security.interfaces.DSAParams getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "DSA";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }

  public boolean equals(Object o) {
    return o instanceof java.security.interfaces.DSAPublicKey && y.equals(((java.security.interfaces.DSAPublicKey)o).getY())
      && params.equals(((java.security.interfaces.DSAPublicKey)o).getParams());
  }

  public int hashCode() {
    return y.hashCode();
  }
}
