package com.wm.ext.iaik;

import com.wm.cert.X509CertIf;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.util.Date;

public class IAIKCert implements X509CertIf {
  protected X509Certificate     gCert;

  /**
   * Instantiate with nothing.
   */
  public IAIKCert() {
  }

  /**
   * Checks the validity of the certificate against the system date.
   * 
   * @return true = valid.
   */
  public boolean checkValidity() {
    try {
      gCert.checkValidity();
      return true;
    } catch (Exception cve) {}
    return false;
  }

  /**
   * Checks the validity of the certificate against the given date.
   * 
   * @param checkDate The date to check against.
   * @return true = valid.
   */
  public boolean checkValidity(Date checkDate) {
    try {
      gCert.checkValidity(checkDate);
      return true;
    } catch (Exception cve) {}
    return false;
  }

  /**
   * Returns the fingerprint of this certificate.
   * 
   * @return The fingerprint of this certificate.
   */
  public byte[] getFingerprint() {
    return gCert.getFingerprint();
  }

  /**
   * Returns the issuer DN.
   * 
   * @return The issuer name which signed this certificate.
   */
  public Principal getIssuerDN() {
    return new IAIKName((Name) gCert.getIssuerDN());
  }

  /**
   * Returns the not after date.
   * 
   * @return The 'Not After' date.
   */
  public Date getNotAfter() {
    return gCert.getNotAfter();
  }

  /**
   * Returns the not before date.
   * 
   * @return The 'Not Before' date.
   */
  public Date getNotBefore() {
    return gCert.getNotBefore();
  }

  /**
   * Gets the public key out of certificate.
   * 
   * @return A Public Key object.
   */
  public PublicKey getPublicKey() {
    return gCert.getPublicKey();
  }

  /**
   * Return subjects distinguished name from cert.
   * 
   * @return The distinguished name.
   */
  public Principal getSubjectDN() {
    return new IAIKName((Name) gCert.getSubjectDN());
  }

  /**
   * Return version from cert.
   * 
   * @return The version number.
   */
  public int getVersion() {
    return gCert.getVersion();
  }

  /**
   * Initialize the certificate from an input stream.
   * 
   * @param is Input stream to read certificate from.
   * @exception Exception An exception has occurred processing the stream.
   */
  public void initialize(InputStream is) throws Exception {
    gCert = new X509Certificate(is);
  }

  /**
   * Sets the certificate object to use.
   * 
   * @param o Platform specific (please cast) certificate object.
   */
  public void setCertificate(Object o) {
    if (o instanceof X509Certificate) {
      gCert = (X509Certificate) o;
    }
  }

  /**
   * Returns a string representation of this certificate.
   * 
   * @return A string representation of this certificate.
   */
  public String toString() {
    return gCert.toString();
  }

  /**
   * Verifies that this certificate was signed using its private key.
   * 
   * @return true = properly verified.
   */
  public boolean verify() {
    return verify(gCert.getPublicKey());
  }

  /**
   * Verifies that this certificate was signed using the private key that corresponds to the
   * specified public key.
   * 
   * @param theKey PublicKey which is to be used to check the certificate signature.
   * @return true = properly verified.
   */
  public boolean verify(PublicKey theKey) {
    boolean bVerify = false;
    try {
      gCert.verify(theKey);
      bVerify = true;
    } catch (Exception x) {}
    return bVerify;
  }
}
