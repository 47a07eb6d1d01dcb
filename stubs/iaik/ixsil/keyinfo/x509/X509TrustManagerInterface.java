/* Replacement for the XML-signature library's interface X509TrustManagerInterface: the
   certificates a verifier trusts, and the lookups of a certificate by subject, by subject key
   identifier and by issuer and serial number. */
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.X509TrustManagerException;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;

public interface X509TrustManagerInterface {

  boolean isTrusted(X509Certificate certificate) throws X509TrustManagerException;

  X509Certificate[] getCertificates(Principal subject) throws X509TrustManagerException;

  X509Certificate getCertificate(byte[] subjectKeyIdentifier) throws X509TrustManagerException;

  X509Certificate getCertificate(Principal issuer, BigInteger serialNumber) throws X509TrustManagerException;
}
