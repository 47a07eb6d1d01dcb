// Replacement for the outside crypto library's class iaik.x509.X509CRL: an X.509 certificate
// revocation list parsed by the platform (the SUN provider), with the issuer as Name and the
// extensions as V3Extension objects.
package iaik.x509;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Holds a CRL parsed by the platform's certificate factory and forwards nearly all calls to it;
 * unlike the library's class, it cannot build or sign a CRL.
 */
public class X509CRL extends java.security.cert.X509CRL {

  private java.security.cert.X509CRL crl;
  private byte[] encoded;

  public X509CRL(byte[] der) throws CRLException {
    this(new ByteArrayInputStream(der));
  }

  public X509CRL(InputStream is) throws CRLException {
    try {
      crl = (java.security.cert.X509CRL)X509Certificate.platformFactory().generateCRL(is);
    } catch (CertificateException e) {
      throw new CRLException(e.getMessage());
    }
    encoded = crl.getEncoded();
  }

  public byte[] toByteArray() {
    return encoded.clone();
  }

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    byte[] value = crl.getExtensionValue(oid.getID());
    if (value == null)
      return null;
    try {
      // getExtensionValue gives the value wrapped in a DER OCTET STRING, so it is decoded once to
      // reach the contents handed to X509Extensions.decode.
      byte[] contents = (byte[])DerCoder.decode(value).getValue();
      Set critical = crl.getCriticalExtensionOIDs();
      return X509Extensions.decode(oid, critical != null && critical.contains(oid.getID()), contents);
    } catch (CodingException e) {
      throw new X509ExtensionInitException("Bad extension " + oid + ": " + e.getMessage());
    }
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
    NoSuchProviderException, SignatureException {
    crl.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
    InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key, sigProvider);
  }

  public int getVersion() {
    return crl.getVersion();
  }

  public Principal getIssuerDN() {
    return X509Certificate.toName(crl.getIssuerX500Principal());
  }

  public X500Principal getIssuerX500Principal() {
    return crl.getIssuerX500Principal();
  }

  public Date getThisUpdate() {
    return crl.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl.getRevokedCertificate(serialNumber);
  }

  public Set getRevokedCertificates() {
    return crl.getRevokedCertificates();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl.getTBSCertList();
  }

  public byte[] getSignature() {
    return crl.getSignature();
  }

  public String getSigAlgName() {
    return crl.getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl.getSigAlgParams();
  }

  public String toString() {
    return crl.toString();
  }

  public boolean isRevoked(Certificate cert) {
    return crl.isRevoked(cert);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl.hasUnsupportedCriticalExtension();
  }

  public Set getCriticalExtensionOIDs() {
    return crl.getCriticalExtensionOIDs();
  }

  public Set getNonCriticalExtensionOIDs() {
    return crl.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return crl.getExtensionValue(oid);
  }
}
