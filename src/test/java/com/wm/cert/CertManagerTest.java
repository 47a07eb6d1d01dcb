/*
 * Builds small certificate hierarchies with TestPki, points CertManager at a CA directory through
 * system properties, and checks certificate parsing through X509CertIf as well as the
 * isTrustedChain decisions. CertManager.init() reads these properties, so each test sets them
 * first and then calls init(); reset() clears them and calls init() again so that the next test
 * starts from the defaults.
 */
package com.wm.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.ext.iaik.IAIKCert;
import com.wm.security.TestPki;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Provider-neutral certificates through CertManager, IAIKCert and IAIKName. */
public class CertManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void reset() {
    System.clearProperty("watt.security.CADir");
    System.clearProperty("watt.security.certProvider");
    CertManager.init();
  }

  @Test
  public void readsCertificateNamesAndChecksTrustedCas() throws Exception {
    TestPki ca = TestPki.ca("C=DE,O=Test,CN=Root CA");
    TestPki leaf = ca.issue("C=DE,O=Test,OU=Ops,OU=Dev,CN=host.test");
    TestPki foreign = TestPki.ca("C=DE,O=Other,CN=Other CA").issue("CN=x");
    File dir = tmp.newFolder();
    // The CA directory holds one PEM root and a file that is not a certificate, and init() must
    // still load the root, as the trusted-chain check below shows.
    TestPki.write(new File(dir, "root.pem"), TestPki.pem(ca.cert).getBytes());
    TestPki.write(new File(dir, "junk"), "no certificate".getBytes());
    System.setProperty("watt.security.CADir", dir.getPath());
    // The provider class named here does not exist, yet newInstance still returns an IAIKCert.
    System.setProperty("watt.security.certProvider", "no.such.CertClass");
    CertManager.init();

    X509CertIf c = CertManager.newInstance();
    assertTrue(c instanceof IAIKCert);
    c.initialize(new FileInputStream(TestPki.write(tmp.newFile(), leaf.cert.getEncoded())));
    Name subject = (Name) c.getSubjectDN();
    assertEquals("host.test", subject.getCommonName());
    assertEquals("Test", subject.getOrgName());
    // Both organisational units come back in the order they appear in the subject DN.
    assertArrayEquals(new String[] { "Ops", "Dev" }, subject.getOrgUnits());
    assertEquals("DE", subject.getCountry());
    assertEquals("Root CA", ((Name) c.getIssuerDN()).getCommonName());
    // The fingerprint is the MD5 digest of the certificate's DER encoding.
    assertArrayEquals(MessageDigest.getInstance("MD5").digest(leaf.cert.getEncoded()), c.getFingerprint());
    assertEquals(3, c.getVersion());
    assertTrue(c.checkValidity());
    // Seven days ahead falls outside this leaf's validity as TestPki issues it, so the dated check
    // fails while the check for the present passes.
    assertFalse(c.checkValidity(new Date(System.currentTimeMillis() + 7 * 86400000L)));
    assertFalse(c.verify());

    // A single leaf whose issuer is in the CA directory counts as trusted; a chain from an unknown
    // CA does not.
    assertTrue(CertManager.isTrustedChain(new X509CertIf[] { c }));
    X509CertIf[] other = CertManager.newInstanceArray(new Object[] { new iaik.x509.X509Certificate(foreign.cert) });
    assertFalse(CertManager.isTrustedChain(other));
    assertEquals("x", ((Name) other[0].getSubjectDN()).getCommonName());
  }

  @Test
  public void refusesChainsNotLinkedToTheLeafOrExpired() throws Exception {
    TestPki ca = TestPki.ca("C=DE,O=Test,CN=Root CA");
    File dir = tmp.newFolder();
    TestPki.write(new File(dir, "root.pem"), TestPki.pem(ca.cert).getBytes());
    System.setProperty("watt.security.CADir", dir.getPath());
    CertManager.init();

    // The boolean issues a CA certificate, and the number is its validity span in milliseconds
    // (one day here); the expired case below passes minus one hour.
    TestPki inter = ca.issue("C=DE,O=Test,CN=Sub CA", true, 86400000L);
    X509CertIf[] linked = CertManager.newInstanceArray(new Object[] {
        new iaik.x509.X509Certificate(inter.issue("CN=leaf").cert), new iaik.x509.X509Certificate(inter.cert) });
    // The chain runs from the leaf to its issuer, and the intermediate was signed by the trusted
    // root.
    assertTrue(CertManager.isTrustedChain(linked));
    // a genuine CA-issued certificate next to a leaf it did not sign
    X509CertIf[] forged = CertManager.newInstanceArray(new Object[] {
        new iaik.x509.X509Certificate(TestPki.ca("CN=Forger").issue("CN=leaf").cert),
        new iaik.x509.X509Certificate(ca.issue("CN=genuine").cert) });
    // Every link must be signed by the certificate after it, so a chain fails even though its
    // second certificate comes from the trusted root.
    assertFalse(CertManager.isTrustedChain(forged));
    X509CertIf[] expired = CertManager.newInstanceArray(new Object[] {
        new iaik.x509.X509Certificate(ca.issue("CN=old", false, -3600000L).cert) });
    // An expired certificate from the trusted CA is refused on its own.
    assertFalse(CertManager.isTrustedChain(expired));
  }
}
