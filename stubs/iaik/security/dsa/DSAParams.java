// Replacement for the outside crypto library's class iaik.security.dsa.DSAParams: the DSA domain
// parameters p, q, g (Dss-Parms SEQUENCE { p, q, g }).
package iaik.security.dsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * Holds DSA p, q and g, read from and written as a SEQUENCE of three INTEGERs in that order.
 */
public class DSAParams implements java.security.interfaces.DSAParams {

  private BigInteger p;
  private BigInteger q;
  private BigInteger g;

  public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
    this.p = p;
    this.q = q;
    this.g = g;
  }

  public DSAParams(ASN1Object obj) throws CodingException {
    p = (BigInteger)obj.getComponentAt(0).getValue();
    q = (BigInteger)obj.getComponentAt(1).getValue();
    g = (BigInteger)obj.getComponentAt(2).getValue();
  }

  public BigInteger getP() {
    return p;
  }

  public BigInteger getQ() {
    return q;
  }

  public BigInteger getG() {
    return g;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(p));
    seq.addComponent(new INTEGER(q));
    seq.addComponent(new INTEGER(g));
    return seq;
  }

  public boolean equals(Object o) {
    if (!(o instanceof java.security.interfaces.DSAParams))
      return false;
    java.security.interfaces.DSAParams d = (java.security.interfaces.DSAParams)o;
    return p.equals(d.getP()) && q.equals(d.getQ()) && g.equals(d.getG());
  }

  public int hashCode() {
    return p.hashCode() ^ q.hashCode() ^ g.hashCode();
  }
}
