// Replacement for the outside crypto library's class iaik.x509.SimpleChainVerifier: checks a
// certificate chain (end entity first, or reversed): every certificate valid now and signed by the
// next one, CA certificates allowed to sign certificates, and the last one trusted or issued by a
// trusted certificate. Trusted certificates are kept in signers, by subject name.
package iaik.x509;

import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class SimpleChainVerifier {

  /** Trusted certificates by subject name (Principal). */
  protected Hashtable signers = new Hashtable();

  public SimpleChainVerifier() {
  }

  public void addTrustedCertificate(X509Certificate certificate) {
    signers.put(certificate.getSubjectDN(), certificate);
  }

  public void setTrustedCertificates(X509Certificate[] certificates) {
    signers.clear();
    for (int i = 0; certificates != null && i < certificates.length; i++)
      addTrustedCertificate(certificates[i]);
  }

  public X509Certificate[] getTrustedCertificates() {
    X509Certificate[] c = new X509Certificate[signers.size()];
    signers.values().toArray(c);
    return c;
  }

  public boolean removeTrustedCertificate(X509Certificate certificate) {
    return signers.remove(certificate.getSubjectDN()) != null;
  }

  public boolean isTrustedCertificate(X509Certificate certificate) {
    Object t = signers.get(certificate.getSubjectDN());
    return t != null && t.equals(certificate);
  }

  /** A certificate above the end entity must be a CA allowed to sign certificates. */
  protected void checkExtensions(X509Certificate[] chain, int i) throws CertificateException {
    if (i == 0)
      return;
    iaik.x509.X509Certificate c = chain[i] instanceof iaik.x509.X509Certificate ? (iaik.x509.X509Certificate)chain[i]
      : new iaik.x509.X509Certificate(chain[i]);
    try {
      BasicConstraints bc = (BasicConstraints)c.getExtension(BasicConstraints.oid);
      if (bc != null && !bc.ca())
        throw new CertificateException("Certificate " + i + " of the chain is no CA certificate");
      KeyUsage ku = (KeyUsage)c.getExtension(KeyUsage.oid);
      if (ku != null && (ku.get() & KeyUsage.keyCertSign) == 0)
        throw new CertificateException("Certificate " + i + " of the chain may not sign certificates");
    } catch (X509ExtensionInitException e) {
      throw new CertificateException("Bad extension in certificate " + i + ": " + e.getMessage());
    }
  }

  /** Checks the chain, end entity first: verifyChain(chain, false). */
  public boolean verifyChain(X509Certificate[] chain) throws CertificateException {
    return verifyChain(chain, false);
  }

  /**
   * Checks the chain, given end entity first or, with reverse, root first. Returns true if it ends
   * in (or is issued by) a trusted certificate, false if it is sound but not trusted; throws
   * CertificateException if a certificate is out of its validity period, badly signed or not
   * allowed to sign.
   */
  public boolean verifyChain(X509Certificate[] chain, boolean reverse) throws CertificateException {
    if (chain == null || chain.length == 0)
      throw new CertificateException("Empty certificate chain");
    if (reverse) {
      X509Certificate[] c = new X509Certificate[chain.length];
      for (int i = 0; i < c.length; i++)
        c[i] = chain[chain.length - 1 - i];
      chain = c;
    }
    for (int i = 0; i < chain.length; i++) {
      chain[i].checkValidity();
      checkExtensions(chain, i);
      if (i + 1 < chain.length)
        verify(chain[i], chain[i + 1]);
      if (isTrustedCertificate(chain[i]))
        return true;
    }
    X509Certificate last = chain[chain.length - 1];
    X509Certificate issuer = (X509Certificate)signers.get(last.getIssuerDN());
    if (issuer == null)
      return false;
    verify(last, issuer);
    return true;
  }

  private static void verify(X509Certificate cert, X509Certificate issuer) throws CertificateException {
    try {
      cert.verify(issuer.getPublicKey());
    } catch (CertificateException e) {
      throw e;
    } catch (GeneralSecurityException e) {
      throw new CertificateException("Certificate of " + cert.getSubjectDN() + " not signed by " + issuer.getSubjectDN() + ": " + e.getMessage());
    }
  }
}
