// Replacement for the outside crypto library's class iaik.x509.X509Certificate: an X.509 certificate
// parsed by the platform (the SUN provider's CertificateFactory), which answers every standard
// question; this class adds the library's forms: subject and issuer as Name, extensions as
// V3Extension objects, the DER bytes (toByteArray, writeTo) and the fingerprint.
package iaik.x509;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * Only constructors that read an existing certificate exist here, so a certificate can be parsed
 * but not built, changed or signed in this stub, unlike the real library's class, which also
 * offers an empty constructor with setters and sign methods for issuing certificates.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private static final long serialVersionUID = 1L;

  private java.security.cert.X509Certificate cert;
  private byte[] encoded;
  private transient Name subject;
  private transient Name issuer;

  static CertificateFactory platformFactory() throws CertificateException {
    try {
      // Parsing goes through the platform's SUN provider, so every constructor fails with a
      // CertificateException where that provider is absent; the real library's class decodes the
      // DER with its own ASN.1 code and does not need the SUN provider.
      return CertificateFactory.getInstance("X.509", "SUN");
    } catch (NoSuchProviderException e) {
      throw new CertificateException("The platform's X.509 factory is missing");
    }
  }

  public X509Certificate(byte[] der) throws CertificateException {
    this(new ByteArrayInputStream(der), true);
  }

  public X509Certificate(InputStream is) throws IOException, CertificateException {
    this(is, true);
  }

  private X509Certificate(InputStream is, boolean parse) throws CertificateException {
    cert = (java.security.cert.X509Certificate)platformFactory().generateCertificate(is);
    encoded = cert.getEncoded();
  }

  /** A certificate of any class, as this class. */
  public X509Certificate(java.security.cert.X509Certificate other) throws CertificateException {
    this(other.getEncoded());
  }

  public byte[] toByteArray() {
    return encoded.clone();
  }

  public void writeTo(OutputStream os) throws IOException {
    os.write(encoded);
  }

  /** The MD5 hash of the encoding. */
  public byte[] getFingerprint() {
    return fingerprint("MD5");
  }

  public byte[] getFingerprintSHA() {
    return fingerprint("SHA-1");
  }

  private byte[] fingerprint(String alg) {
    try {
      return MessageDigest.getInstance(alg).digest(encoded);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(alg + " missing");
    }
  }

  public Principal getSubjectDN() {
    if (subject == null)
      subject = toName(cert.getSubjectX500Principal());
    return subject;
  }

  public Principal getIssuerDN() {
    if (issuer == null)
      issuer = toName(cert.getIssuerX500Principal());
    return issuer;
  }

  static Name toName(X500Principal p) {
    try {
      return new Name(p.getEncoded());
    } catch (CodingException e) {
      throw new IllegalStateException("Bad name in certificate: " + e.getMessage());
    }
  }

  /** The extension with this identifier, decoded by its registered class, or null. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    byte[] value = cert.getExtensionValue(oid.getID());
    if (value == null)
      return null;
    byte[] contents;
    try {
      contents = (byte[])DerCoder.decode(value).getValue();
    } catch (CodingException e) {
      throw new X509ExtensionInitException("Bad extension " + oid + ": " + e.getMessage());
    }
    Set critical = cert.getCriticalExtensionOIDs();
    return X509Extensions.decode(oid, critical != null && critical.contains(oid.getID()), contents);
  }

  public boolean hasExtensions() {
    Set c = cert.getCriticalExtensionOIDs();
    Set n = cert.getNonCriticalExtensionOIDs();
    return (c != null && !c.isEmpty()) || (n != null && !n.isEmpty());
  }

  public int countExtensions() {
    Set c = cert.getCriticalExtensionOIDs();
    Set n = cert.getNonCriticalExtensionOIDs();
    return (c == null ? 0 : c.size()) + (n == null ? 0 : n.size());
  }

  /** The extensions, decoded. */
  public Enumeration listExtensions() throws X509ExtensionInitException {
    Vector v = new Vector();
    Set[] sets = { cert.getCriticalExtensionOIDs(), cert.getNonCriticalExtensionOIDs() };
    for (int i = 0; i < sets.length; i++) {
      if (sets[i] == null)
        continue;
      for (java.util.Iterator it = sets[i].iterator(); it.hasNext();)
        v.addElement(getExtension(ObjectID.getObjectID((String)it.next())));
    }
    return v.elements();
  }

  // java.security.cert.X509Certificate, answered by the platform's certificate

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  public int getVersion() {
    return cert.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public X500Principal getSubjectX500Principal() {
    return cert.getSubjectX500Principal();
  }

  public X500Principal getIssuerX500Principal() {
    return cert.getIssuerX500Principal();
  }

  public Date getNotBefore() {
    return cert.getNotBefore();
  }

  public Date getNotAfter() {
    return cert.getNotAfter();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert.getSignature();
  }

  public String getSigAlgName() {
    return cert.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }

  public List getExtendedKeyUsage() throws CertificateParsingException {
    return cert.getExtendedKeyUsage();
  }

  public Collection getSubjectAlternativeNames() throws CertificateParsingException {
    return cert.getSubjectAlternativeNames();
  }

  public Collection getIssuerAlternativeNames() throws CertificateParsingException {
    return cert.getIssuerAlternativeNames();
  }

  public int getBasicConstraints() {
    return cert.getBasicConstraints();
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
    NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
    InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, sigProvider);
  }

  public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException,
    InvalidKeyException, SignatureException {
    cert.verify(key, sigProvider);
  }

  public PublicKey getPublicKey() {
    return cert.getPublicKey();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert.hasUnsupportedCriticalExtension();
  }

  public Set getCriticalExtensionOIDs() {
    return cert.getCriticalExtensionOIDs();
  }

  public Set getNonCriticalExtensionOIDs() {
    return cert.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }

  public String toString() {
    return cert.toString();
  }
}
