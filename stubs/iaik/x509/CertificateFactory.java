// Replacement for the outside crypto library's class iaik.x509.CertificateFactory: the
// CertificateFactory "X.509" engine the provider class iaik.security.provider.IAIK registers. It answers with
// iaik.x509.X509Certificate and iaik.x509.X509CRL objects (DER or PEM input).
package iaik.x509;

import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CertificateFactory extends CertificateFactorySpi {

  public Certificate engineGenerateCertificate(InputStream is) throws CertificateException {
    java.security.cert.X509Certificate c = (java.security.cert.X509Certificate)X509Certificate.platformFactory().generateCertificate(is);
    return new X509Certificate(c);
  }

  public Collection engineGenerateCertificates(InputStream is) throws CertificateException {
    List out = new ArrayList();
    for (Iterator it = X509Certificate.platformFactory().generateCertificates(is).iterator(); it.hasNext();)
      out.add(new X509Certificate((java.security.cert.X509Certificate)it.next()));
    return out;
  }

  public CRL engineGenerateCRL(InputStream is) throws CRLException {
    try {
      return new X509CRL(((java.security.cert.X509CRL)X509Certificate.platformFactory().generateCRL(is)).getEncoded());
    } catch (CertificateException e) {
      throw new CRLException(e.getMessage());
    }
  }

  public Collection engineGenerateCRLs(InputStream is) throws CRLException {
    List out = new ArrayList();
    try {
      for (Iterator it = X509Certificate.platformFactory().generateCRLs(is).iterator(); it.hasNext();)
        out.add(new X509CRL(((java.security.cert.X509CRL)it.next()).getEncoded()));
    } catch (CertificateException e) {
      throw new CRLException(e.getMessage());
    }
    return out;
  }

  public CertPath engineGenerateCertPath(InputStream is) throws CertificateException {
    return X509Certificate.platformFactory().generateCertPath(is);
  }

  public CertPath engineGenerateCertPath(InputStream is, String encoding) throws CertificateException {
    return X509Certificate.platformFactory().generateCertPath(is, encoding);
  }

  public CertPath engineGenerateCertPath(List certificates) throws CertificateException {
    return X509Certificate.platformFactory().generateCertPath(certificates);
  }

  public Iterator engineGetCertPathEncodings() {
    try {
      return X509Certificate.platformFactory().getCertPathEncodings();
    } catch (CertificateException e) {
      return new ArrayList().iterator();
    }
  }
}
