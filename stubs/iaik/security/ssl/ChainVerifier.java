/* Replacement for the outside SSL engine class ChainVerifier: decides whether a peer's
   certificate chain (own certificate first) is trusted. Each certificate must be in its validity
   period and signed by the next one; the chain is trusted when one of its certificates is a
   trusted certificate or the last one is signed by a trusted certificate. With no trusted
   certificates set, every chain that verifies in itself is trusted; an empty chain is trusted
   only after addTrustedCertificate(null). Certificates of chains found trusted are cached, and
   later chains stop at the first cached certificate. */
package iaik.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChainVerifier {

  /** Trusted certificates, each stored under itself. */
  protected Hashtable trustedCerts = new Hashtable();

  /** Whether a peer that sends no certificate is trusted. */
  protected boolean nullTrusted;

  private final Hashtable cachedCerts = new Hashtable();

  public ChainVerifier() {
  }

  public void addTrustedCertificate(X509Certificate certificate) {
    if (certificate == null) {
      nullTrusted = true;
    } else {
      trustedCerts.put(certificate, certificate);
    }
  }

  public void removeTrustedCertificate(X509Certificate certificate) {
    if (certificate == null) {
      nullTrusted = false;
    } else {
      trustedCerts.remove(certificate);
      clearCachedCertificates();
    }
  }

  /** The subject names of the trusted certificates, as sent in a CertificateRequest. */
  public Enumeration getTrustedPrincipals() {
    Vector v = new Vector();
    for (Enumeration e = trustedCerts.keys(); e.hasMoreElements();) {
      v.addElement(((X509Certificate) e.nextElement()).getSubjectDN());
    }
    return v.elements();
  }

  X509Certificate[] trustedCertificates() {
    X509Certificate[] certs = new X509Certificate[trustedCerts.size()];
    int i = 0;
    for (Enumeration e = trustedCerts.keys(); e.hasMoreElements();) {
      certs[i++] = (X509Certificate) e.nextElement();
    }
    return certs;
  }

  protected boolean isCachedCertificate(X509Certificate certificate) {
    return cachedCerts.containsKey(certificate);
  }

  protected void clearCachedCertificates() {
    cachedCerts.clear();
  }

  /** Checks the extensions of a certificate: here, that it has no critical extension the platform
   * does not know. */
  protected void checkExtensions(X509Certificate cert) throws CertificateException {
    if (cert.hasUnsupportedCriticalExtension()) {
      throw new CertificateException("unsupported critical extension in " + cert.getSubjectDN());
    }
  }

  /** The trusted certificate that issued the given one, or null. */
  protected X509Certificate getIssuerCertificate(X509Certificate certificate) {
    for (Enumeration e = trustedCerts.keys(); e.hasMoreElements();) {
      X509Certificate t = (X509Certificate) e.nextElement();
      if (certificate.getIssuerX500Principal().equals(t.getSubjectX500Principal())) {
        try {
          certificate.verify(t.getPublicKey());
          return t;
        } catch (Exception ex) {
          // another trusted certificate of that name may have signed it
        }
      }
    }
    return null;
  }

  /**
   * Checks one certificate of a chain against its issuer (null for the last one). Returns true
   * when the certificate is cached or trusted, so that the rest of the chain need not be checked;
   * throws when it is not valid.
   */
  protected boolean verifyCertificate(X509Certificate subject, X509Certificate issuer) throws Exception {
    subject.checkValidity();
    if (isCachedCertificate(subject) || trustedCerts.containsKey(subject)) {
      return true;
    }
    checkExtensions(subject);
    if (issuer != null) {
      if (!subject.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
        throw new CertificateException("chain broken at " + subject.getSubjectDN());
      }
      subject.verify(issuer.getPublicKey());
    }
    return false;
  }

  public boolean verifyChain(X509Certificate[] chain, SSLTransport transport) {
    if (chain == null || chain.length == 0) {
      return nullTrusted;
    }
    try {
      boolean trusted = false;
      for (int i = 0; i < chain.length && !trusted; i++) {
        trusted = verifyCertificate(chain[i], i + 1 < chain.length ? chain[i + 1] : null);
      }
      if (!trusted) {
        X509Certificate last = chain[chain.length - 1];
        if (trustedCerts.isEmpty()) {
          if (last.getIssuerX500Principal().equals(last.getSubjectX500Principal())) {
            last.verify(last.getPublicKey());
          }
          trusted = true;
        } else {
          trusted = getIssuerCertificate(last) != null;
        }
      }
      if (trusted) {
        for (int i = 0; i < chain.length; i++) {
          cachedCerts.put(chain[i], chain[i]);
        }
      } else if (transport != null) {
        transport.debug("no trusted certificate for " + chain[chain.length - 1].getIssuerDN());
      }
      return trusted;
    } catch (Exception e) {
      if (transport != null) {
        transport.debug("certificate chain not verified: " + e);
      }
      return false;
    }
  }
}
