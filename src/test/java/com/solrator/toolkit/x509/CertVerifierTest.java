/*
 * Validates certificates against a three-level test PKI: a self-signed root, a sub CA issued by
 * the root, and end certificates made in each test. Class setup starts one in-process LDAP server
 * and stores the sub CA's certificate and CRL, plus the root's CRL and authority revocation list;
 * all tests share this server, which is shut down after the last one. Each test builds a verifier
 * over the root and that directory, then checks the chain it returns or the exception it throws.
 */
package com.solrator.toolkit.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.LifespanException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.certstore.ArchiveCertCache;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import iaik.x509.X509Certificate;

import java.security.KeyPair;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chains to the root of trust: a user certificate issued by a sub CA whose certificate and CRLs
 * are in the directory.
 */
public class CertVerifierTest {

  private static final String ROOT = "CN=Root,O=Test,C=US";
  private static final String SUB = "CN=Sub CA,O=Test,C=US";

  private static InMemoryDirectoryServer ldap;
  private static KeyPair rootKeys;
  private static KeyPair subKeys;
  private static X509Certificate root;
  private static X509Certificate sub;

  @BeforeClass
  public static void startDirectory() throws Exception {
    ldap = TestDirectory.start();
    rootKeys = TestPki.rsaKeyPair();
    subKeys = TestPki.rsaKeyPair();
    // The root has serial 1 and path length 2; the sub CA has serial 2 and path length 0, so it
    // can issue only end certificates.
    root = new X509Certificate(TestPki.certificate(ROOT, rootKeys.getPublic(), ROOT, rootKeys, 1, 2));
    sub = new X509Certificate(TestPki.certificate(SUB, subKeys.getPublic(), ROOT, rootKeys, 2, 0));
    // The sub CA's certificate is placed in the directory only and is not handed to the verifier.
    TestDirectory.add(ldap, "cn=Sub CA," + TestDirectory.BASE, "cACertificate", new byte[][] { sub.getEncoded() });
    // the sub CA revoked serial 13; the root revoked nothing
    TestDirectory.add(ldap, "cn=Sub CA," + TestDirectory.BASE, "certificateRevocationList",
        new byte[][] { TestPki.crl(SUB, subKeys.getPrivate(), new long[] { 13 }) });
    TestDirectory.add(ldap, "cn=Root," + TestDirectory.BASE, "certificateRevocationList",
        new byte[][] { TestPki.crl(ROOT, rootKeys.getPrivate(), new long[0]) });
    TestDirectory.add(ldap, "cn=Root," + TestDirectory.BASE, "authorityRevocationList",
        new byte[][] { TestPki.crl(ROOT, rootKeys.getPrivate(), new long[0]) });
  }

  @AfterClass
  public static void stopDirectory() {
    ldap.shutDown(true);
  }

  private static CertVerifier verifier() {
    // The third argument is null in every verifier built here.
    return new CertVerifier(root, new JNDIDirectory("127.0.0.1", ldap.getListenPort()), null);
  }

  private static X509Certificate user(String cn, long serial, KeyPair issuer, String issuerName, long from, long to)
      throws Exception {
    // Each end certificate gets a fresh key pair and, with path length -1, is not a CA
    // certificate.
    return new X509Certificate(TestPki.certificate("CN=" + cn + ",O=Test,C=US", TestPki.rsaKeyPair().getPublic(),
        issuerName, issuer.getPublic(), issuer.getPrivate(), serial, new Date(from), new Date(to), -1));
  }

  @Test
  public void acceptsAChainToTheRootOfTrust() throws Exception {
    long now = System.currentTimeMillis();
    X509Certificate alice = user("Alice", 12, subKeys, SUB, now - TestPki.DAY, now + TestPki.DAY);
    X509Certificate[] chain = verifier().validate(alice);
    // The chain runs from the root down to the end certificate, and its last element is the very
    // object that was passed in.
    assertEquals(3, chain.length);
    assertEquals(root, chain[0]);
    assertEquals(sub, chain[1]);
    assertSame(alice, chain[2]);
  }

  @Test
  public void refusesExpiredRevokedAndForeignCertificates() throws Exception {
    long now = System.currentTimeMillis();
    CertVerifier v = verifier();
    try {
      // This certificate's validity began ten days ago and ended yesterday.
      v.validate(user("Old", 14, subKeys, SUB, now - 10 * TestPki.DAY, now - TestPki.DAY));
      fail();
    } catch (LifespanException expected) {
    }
    // Serial 13 is on the sub CA's CRL.
    X509Certificate bob = user("Bob", 13, subKeys, SUB, now - TestPki.DAY, now + TestPki.DAY);
    try {
      v.validate(bob);
      fail();
    } catch (RevocationException expected) {
      // The exception carries the certificate it refused.
      assertSame(bob, expected.getCertificate());
    }
    KeyPair otherRoot = TestPki.rsaKeyPair();
    try {
      // Both the issuer name and the signing key belong to a root the verifier does not hold.
      v.validate(user("Eve", 15, otherRoot, "CN=Other Root,O=Test,C=US", now - TestPki.DAY, now + TestPki.DAY));
      fail();
    } catch (CertificationRootException expected) {
    }
    // offline no CRL is required: a certificate of the sub CA, now in the graph, validates, while
    // one of an unknown CA does not
    X509Certificate carol = user("Carol", 16, subKeys, SUB, now - TestPki.DAY, now + TestPki.DAY);
    // A null directory gives a verifier that works offline.
    CertVerifier offline = new CertVerifier(root, null, null);
    try {
      // Dave is signed with the sub CA's key but names an issuer that matches no certificate.
      offline.validate(user("Dave", 17, subKeys, "CN=Unknown CA,O=Test,C=US", now - TestPki.DAY, now + TestPki.DAY));
      fail();
    } catch (CertificationException expected) {
    }
    assertEquals(3, offline.validate(carol).length);
  }

  @Test
  public void findAsksAttachedStoresWhenTheDirectoryHasNoEntry() throws Exception {
    long now = System.currentTimeMillis();
    // Frank is not in the directory; only the attached cache holds his certificate.
    X509Certificate frank = user("Frank", 18, subKeys, SUB, now - TestPki.DAY, now + TestPki.DAY);
    ArchiveCertCache cache = new ArchiveCertCache();
    cache.addCertificate(frank);
    CertVerifier v = verifier();
    v.getCertificateStore().attach(cache);
    // The single match can come only from the attached cache.
    assertEquals(1, v.getCertificateStore().find(frank.getSubjectDN()).size());
  }
}
