package com.wm.security;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test keys and certificates, as openssl would make them: a CA and the certificates it issues. */
public final class TestPki {

  private static long serial = System.currentTimeMillis();

  public final KeyPair keys;
  public final X509Certificate cert;

  private TestPki(KeyPair keys, X509Certificate cert) {
    this.keys = keys;
    this.cert = cert;
  }

  /** A self-signed CA. */
  public static TestPki ca(String dn) throws Exception {
    KeyPair k = keyPair();
    return new TestPki(k, make(dn, k, new X500Name(dn), k, true, 86400000L));
  }

  /** A certificate this one issues, valid from a minute ago for the given time (negative: expired). */
  public TestPki issue(String dn, boolean ca, long validMillis) throws Exception {
    KeyPair k = keyPair();
    return new TestPki(k, make(dn, k, X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), keys, ca, validMillis));
  }

  public TestPki issue(String dn) throws Exception {
    return issue(dn, false, 86400000L);
  }

  private static KeyPair keyPair() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    g.initialize(1024);
    return g.generateKeyPair();
  }

  private static synchronized X509Certificate make(String dn, KeyPair k, X500Name issuer, KeyPair issuerKeys, boolean ca,
      long validMillis) throws Exception {
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++),
        new Date(now - (validMillis < 0 ? 172800000L : 60000L)), new Date(now + validMillis), new X500Name(dn), k.getPublic());
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    return new JcaX509CertificateConverter().setProvider("SUN").getCertificate(
        b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(issuerKeys.getPrivate())));
  }

  /** The private key as PKCS#8 (openssl pkcs8 -topk8 -nocrypt -outform DER). */
  public byte[] pkcs8() {
    return keys.getPrivate().getEncoded();
  }

  /** The private key as PKCS#1 (openssl rsa -outform DER). */
  public byte[] pkcs1() throws Exception {
    return PrivateKeyInfo.getInstance(pkcs8()).parsePrivateKey().toASN1Primitive().getEncoded();
  }

  public static String pem(X509Certificate c) throws Exception {
    return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded())
        + "\n-----END CERTIFICATE-----\n";
  }

  public static File write(File f, byte[] data) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    out.write(data);
    out.close();
    return f;
  }

  /** Installs the two providers ahead of the platform's, as the tree's SSL classes do. */
  public static void providers() {
    Security.insertProviderAt(new com.solrator.toolkit.security.provider.Entrust(), 1);
    Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);
  }
}
