/*
 * Checks User.validate against the CA that enrolled the user: it returns a chain from the CA's
 * certificate to the certificate given, and refuses a certificate of another CA, a revoked one,
 * and any call after logout. A second test adds a self-signed certificate without extensions as
 * trusted and finds it in the user's store. Both tests enrol their own users at one StandInPki
 * shared by the class, so the revocation in the first test touches only Bob's verification
 * certificate.
 */
package com.solrator.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.TestPki;

import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * User.validate checks certificates against the user's root of trust, the CA.
 */
public class UserValidateTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static StandInPki pki;

  @BeforeClass
  public static void start() throws Exception {
    pki = new StandInPki();
  }

  @AfterClass
  public static void stop() {
    pki.stop();
  }

  @Test
  public void validatesCertificatesOfTheUsersCa() throws Exception {
    User alice = pki.enrol("CN=Alice,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    User bob = pki.enrol("CN=Bob,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    // Alice and Bob were enrolled at the same CA, so the chain runs from that CA's certificate at
    // index 0 to Bob's certificate at the end.
    X509Certificate[] chain = alice.validate(bob.getVerificationCertificate());
    assertEquals(alice.getCaCertificate(), chain[0]);
    assertEquals(bob.getVerificationCertificate(), chain[chain.length - 1]);

    KeyPair other = TestPki.rsaKeyPair();
    // The issuer name and signing key belong to a CA the user has never seen, so no chain can
    // reach Alice's root.
    X509Certificate stranger = new X509Certificate(TestPki.certificate("CN=Eve,O=Test,C=US", TestPki.rsaKeyPair().getPublic(),
        "CN=Other CA,O=Test,C=US", other, 7, 1));
    try {
      alice.validate(stranger);
      fail("a certificate of another CA validated");
    } catch (CertificationException expected) {
    }

    // Bob's verification certificate is revoked only at the CA; the next validate must see that
    // and throw RevocationException.
    pki.ca.revoke(bob.getVerificationCertificate().getSerialNumber());
    try {
      alice.validate(bob.getVerificationCertificate());
      fail("a revoked certificate validated");
    } catch (RevocationException expected) {
    }
    alice.logout();
    try {
      // The encryption certificate's serial was not revoked, which ties the expected exception to
      // the logout rather than to the revocation.
      alice.validate(bob.getEncryptionCertificate());
      fail("validated without a login");
    } catch (UserNotLoggedInException expected) {
    }
  }

  @Test
  public void trustsACertificateWithoutExtensions() throws Exception {
    User carol = pki.enrol("CN=Carol,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    KeyPair keys = TestPki.rsaKeyPair();
    long now = System.currentTimeMillis();
    X500Name name = new X500Name("CN=Plain,O=Test,C=US");
    // Issuer and subject are the same name and the key signs its own certificate, valid one day
    // either side of now, with serial 1 and no extensions added to the builder.
    X509Certificate plain = new X509Certificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
        new Date(now - TestPki.DAY), new Date(now + TestPki.DAY), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(keys.getPrivate())).getEncoded());
    carol.addTrustedCertificate(plain);
    // After addTrustedCertificate the store's lookup by subject name returns this certificate
    // first.
    assertEquals(plain, carol.getCertificateStore().find(plain.getSubjectDN()).getCertificates()[0]);
  }
}
