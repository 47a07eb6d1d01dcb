/*
 * Makes throwaway PKI material for the tests: 1024-bit RSA key pairs from the platform provider,
 * and DER-encoded certificates and CRLs built with Bouncy Castle and signed SHA256withRSA.
 * Validity times are taken from the clock at each call, so material made during a test run is
 * current while it runs.
 */
package com.solrator.toolkit.x509;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test input: RSA keys, certificates and CRLs made with Bouncy Castle and the platform's RSA.
 */
public class TestPki {

  /**
   * One day in milliseconds, 86,400,000.
   */
  public static final long DAY = 24L * 60 * 60 * 1000;

  public static KeyPair rsaKeyPair() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    g.initialize(1024);
    return g.generateKeyPair();
  }

  private static ContentSigner signer(PrivateKey key) throws Exception {
    return new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(key);
  }

  /**
   * A certificate of subject and key, signed by the issuer's key; pathLength -1 makes an end
   * certificate, otherwise a CA certificate with that path length.
   */
  public static byte[] certificate(String subject, PublicKey subjectKey, String issuer, PublicKey issuerKey,
      PrivateKey signingKey, long serial, Date notBefore, Date notAfter, int pathLength) throws Exception {
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
        notBefore, notAfter, new X500Name(subject), subjectKey);
    JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
    // Both key identifiers are non-critical. The authority identifier comes from issuerKey, so a
    // self-signed certificate has matching subject and authority identifiers.
    b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(subjectKey));
    b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuerKey));
    // A CA certificate gets critical basic constraints with the path length, and key usage for
    // signing certificates and CRLs; an end certificate gets digital signature and key
    // encipherment instead.
    if (pathLength >= 0) {
      b.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLength));
      b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    } else {
      b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    }
    // The signing key is a separate parameter from issuerKey, so a certificate can name one issuer
    // key yet be signed by another.
    return b.build(signer(signingKey)).getEncoded();
  }

  /** A certificate valid from yesterday for a year. */
  public static byte[] certificate(String subject, PublicKey subjectKey, String issuer, KeyPair issuerKeys,
      long serial, int pathLength) throws Exception {
    long now = System.currentTimeMillis();
    // Valid from one day before now until 365 days after.
    return certificate(subject, subjectKey, issuer, issuerKeys.getPublic(), issuerKeys.getPrivate(), serial,
        new Date(now - DAY), new Date(now + 365 * DAY), pathLength);
  }

  /** A CRL of the issuer, valid for a week, revoking the given serial numbers. */
  public static byte[] crl(String issuer, PrivateKey signingKey, long[] revoked) throws Exception {
    long now = System.currentTimeMillis();
    // thisUpdate is one day back and nextUpdate seven days ahead, so the CRL is current for about
    // a week.
    X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(issuer), new Date(now - DAY));
    b.setNextUpdate(new Date(now + 7 * DAY));
    // Each listed serial is revoked as of a day ago, for key compromise.
    for (int i = 0; i < revoked.length; i++)
      b.addCRLEntry(BigInteger.valueOf(revoked[i]), new Date(now - DAY), CRLReason.keyCompromise);
    return b.build(signer(signingKey)).getEncoded();
  }
}
