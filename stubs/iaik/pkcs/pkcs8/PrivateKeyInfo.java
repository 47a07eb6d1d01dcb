// Replacement for the outside crypto library's class iaik.pkcs.pkcs8.PrivateKeyInfo: the PKCS#8
// PrivateKeyInfo form of a private key (version, algorithm, key bytes). A subclass supplies the
// key's own encoding (encode/decode); getPrivateKey turns any PKCS#8 encoding into a key through
// the installed key factories.
package iaik.pkcs.pkcs8;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public abstract class PrivateKeyInfo implements PrivateKey, Cloneable {

  private static final long serialVersionUID = 1L;

  protected AlgorithmID private_key_algorithm;
  private byte[] encoded;

  protected PrivateKeyInfo() {
  }

  public PrivateKeyInfo(ASN1Object obj) throws InvalidKeyException {
    decodePrivateKeyInfo(obj);
  }

  public PrivateKeyInfo(byte[] pkcs8) throws InvalidKeyException {
    try {
      decodePrivateKeyInfo(DerCoder.decode(pkcs8));
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad PKCS#8 key: " + e.getMessage());
    }
  }

  public PrivateKeyInfo(InputStream is) throws IOException, InvalidKeyException {
    try {
      decodePrivateKeyInfo(DerCoder.decode(is));
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad PKCS#8 key: " + e.getMessage());
    }
  }

  private void decodePrivateKeyInfo(ASN1Object obj) throws InvalidKeyException {
    try {
      private_key_algorithm = new AlgorithmID(obj.getComponentAt(1));
      decode((byte[])obj.getComponentAt(2).getValue());
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad PKCS#8 key: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new InvalidKeyException("Bad PKCS#8 key: " + e);
    }
    createPrivateKeyInfo();
  }

  /** The key's own encoding (the privateKey OCTET STRING contents). */
  protected abstract byte[] encode();

  /** Reads the key's own encoding. */
  protected abstract void decode(byte[] key) throws InvalidKeyException;

  /** Builds the PKCS#8 encoding from private_key_algorithm and encode(). */
  protected void createPrivateKeyInfo() {
    encoded = DerCoder.encode(toASN1Object());
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(0));
    seq.addComponent(private_key_algorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(encode()));
    return seq;
  }

  public byte[] getEncoded() {
    if (encoded == null)
      createPrivateKeyInfo();
    return encoded.clone();
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public AlgorithmID getAlgorithmID() {
    return private_key_algorithm;
  }

  public boolean equals(Object o) {
    return o instanceof PrivateKey && java.util.Arrays.equals(getEncoded(), ((PrivateKey)o).getEncoded());
  }

  public int hashCode() {
    return java.util.Arrays.hashCode(getEncoded());
  }

  /** A key from its PKCS#8 encoding, made by the key factory of its algorithm. */
  public static PrivateKey getPrivateKey(byte[] pkcs8) throws InvalidKeyException {
    try {
      ASN1Object info = DerCoder.decode(pkcs8);
      String oid = new AlgorithmID(info.getComponentAt(1)).getAlgorithm().getID();
      String alg = oid.equals("1.2.840.113549.1.1.1") ? "RSA"
        : oid.equals("1.2.840.10040.4.1") || oid.equals("1.3.14.3.2.12") ? "DSA"
        : oid.equals("1.2.840.10045.2.1") ? "EC" : oid;
      return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    } catch (Exception e) {
      throw new InvalidKeyException("Cannot read PKCS#8 key: " + e);
    }
  }

  public static PrivateKey getPrivateKey(ASN1Object info) throws InvalidKeyException {
    return getPrivateKey(DerCoder.encode(info));
  }
}
