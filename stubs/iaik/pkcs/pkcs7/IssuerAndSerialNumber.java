// Replacement for the outside crypto library's class iaik.pkcs.pkcs7.IssuerAndSerialNumber: names a
// certificate by its issuer and serial number.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class IssuerAndSerialNumber {

  private Name issuer;
  private BigInteger serialNumber;

  public IssuerAndSerialNumber(X509Certificate cert) {
    try {
      issuer = new Name(cert.getIssuerX500Principal().getEncoded());
    } catch (CodingException e) {
      throw new IllegalArgumentException("Bad issuer name: " + e.getMessage());
    }
    serialNumber = cert.getSerialNumber();
  }

  public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber) {
    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }

  public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
    issuer = new Name(obj.getComponentAt(0));
    serialNumber = (BigInteger)obj.getComponentAt(1).getValue();
  }

  public Name getIssuer() {
    return issuer;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /** Whether the certificate is the one this names. */
  public boolean isIssuerOf(X509Certificate cert) {
    return cert != null && serialNumber.equals(cert.getSerialNumber())
      && java.util.Arrays.equals(issuer.getEncoded(), cert.getIssuerX500Principal().getEncoded());
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer.toASN1Object());
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }

  public boolean equals(Object o) {
    return o instanceof IssuerAndSerialNumber && serialNumber.equals(((IssuerAndSerialNumber)o).serialNumber)
      && issuer.equals(((IssuerAndSerialNumber)o).issuer);
  }

  public int hashCode() {
    return serialNumber.hashCode();
  }

  public String toString() {
    return "issuer " + issuer + ", serial " + serialNumber;
  }
}
