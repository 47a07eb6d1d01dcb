// Replacement for the outside crypto library's class iaik.security.dsa.DSAPrivateKey: a DSA private
// key (x and the parameters p, q, g), encoded as PKCS#8.
package iaik.security.dsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.DSAPrivateKeySpec;

/**
 * Puts the parameters into the PKCS#8 algorithm ID and stores x as a DER INTEGER in the private
 * key field, which encode writes and decode reads back.
 */
public class DSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.DSAPrivateKey {

  private static final long serialVersionUID = 1L;

  private BigInteger x;
  private DSAParams params;

  public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g) {
    this.x = x;
    params = new DSAParams(p, q, g);
    private_key_algorithm = new AlgorithmID(AlgorithmID.dsaX957.getAlgorithm(), params.toASN1Object());
    createPrivateKeyInfo();
  }

  public DSAPrivateKey(BigInteger x, java.security.interfaces.DSAParams params) {
    this(x, params.getP(), params.getQ(), params.getG());
  }

  public DSAPrivateKey(DSAPrivateKeySpec spec) {
    this(spec.getX(), spec.getP(), spec.getQ(), spec.getG());
  }

  public DSAPrivateKey(byte[] pkcs8) throws InvalidKeyException {
    super(pkcs8);
  }

  public DSAPrivateKey(ASN1Object obj) throws InvalidKeyException {
    super(obj);
  }

  protected void decode(byte[] key) throws InvalidKeyException {
    try {
      params = new DSAParams(private_key_algorithm.getParameter());
      x = (BigInteger)DerCoder.decode(key).getValue();
    } catch (CodingException e) {
      throw new InvalidKeyException("Bad DSA private key: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new InvalidKeyException("Bad DSA private key: " + e);
    }
  }

  protected byte[] encode() {
    return DerCoder.encode(new INTEGER(x));
  }

  public BigInteger getX() {
    return x;
  }

  public java.security.interfaces.DSAParams getParams() {
    return params;
  }

  public String getAlgorithm() {
    return "DSA";
  }
}
