// Replacement for the outside crypto library's class iaik.pkcs.pkcs12.CertificateBag: an X.509
// certificate entry of a PKCS#12 file.
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;

public class CertificateBag extends SafeBag {

  private X509Certificate certificate;

  public CertificateBag(java.security.cert.X509Certificate certificate) throws CertificateException {
    this.certificate = certificate instanceof X509Certificate ? (X509Certificate)certificate : new X509Certificate(certificate);
  }

  public ObjectID getBagType() {
    return ObjectID.pkcs12_certBag;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }
}
