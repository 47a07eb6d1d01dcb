/*
 * Tests wmChainVerifier against a small PKI built once per class: a root CA, an intermediate CA it
 * issues, a client leaf under that, and a second, unrelated root. Trust comes from one of two
 * places: the watt.security.CADir system property, which names a folder of DER files read by
 * loadDefaultAuthorities, or calls to addTrustedCertificate. isTrustedChain decides whether a
 * chain reaches one of those CAs, while verifyChain checks only the links between certificates.
 * The static certificates are shared and never changed, and each test builds its own verifier, so
 * the tests do not depend on their order.
 */
package com.wm.security.cert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.security.TestPki;
import com.wm.util.LocalizedCertificateException;

import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** wmChainVerifier trusts what ends in a CA of watt.security.CADir and checks chains. */
public class ChainVerifierTest {

  /**
   * Gives each test a fresh folder, deleted afterwards, that can serve as the CA directory.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * other is a root that no verifier here is given as trusted, so chains ending in it show
   * refusal.
   */
  static TestPki ca, inter, leaf, other;
  static X509Certificate caCert, interCert, leafCert, otherCert;

  @BeforeClass
  public static void pki() throws Exception {
    TestPki.providers();
    ca = TestPki.ca("C=DE,O=Test,CN=Root CA");
    // The true flag makes the intermediate a CA that may sign the leaf. The leaf comes from the
    // short issue call and, as the non-CA test shows, counts as an end entity.
    inter = ca.issue("C=DE,O=Test,CN=Sub CA", true, 86400000L);
    leaf = inter.issue("C=DE,O=Test,CN=client");
    other = TestPki.ca("C=DE,O=Other,CN=Other CA");
    // chains reach the verifier as the tree's certificates (the trust decider converts them)
    caCert = iaik(ca.cert);
    interCert = iaik(inter.cert);
    leafCert = iaik(leaf.cert);
    otherCert = iaik(other.cert);
  }

  /**
   * Every certificate placed in a chain goes through this method, including ones issued inside a
   * test, so no chain mixes certificate classes.
   */
  static X509Certificate iaik(X509Certificate c) throws Exception {
    return new iaik.x509.X509Certificate(c);
  }

  @Test
  public void trustsChainsEndingInACaOfTheCaDir() throws Exception {
    File dir = tmp.newFolder();
    // Only the root's encoding is written to the folder, so trust in the intermediate and the leaf
    // has to come from the chain reaching the root.
    TestPki.write(new File(dir, "root.der"), caCert.getEncoded());
    wmChainVerifier v = new wmChainVerifier();
    // The property is in effect only while loadDefaultAuthorities runs and is cleared in finally,
    // so it cannot leak into other tests.
    System.setProperty("watt.security.CADir", dir.getPath());
    try {
      v.loadDefaultAuthorities();
    } finally {
      System.clearProperty("watt.security.CADir");
    }
    assertTrue(v.isTrustedChain(new X509Certificate[] { leafCert, interCert, caCert }));
    // The root may be left out: a chain still counts as trusted when its top certificate was
    // issued by a trusted CA.
    assertTrue(v.isTrustedChain(new X509Certificate[] { leafCert, interCert }));
    // The extra true argument lets the chain run root-ward first, here intermediate then leaf.
    assertTrue(v.isTrustedChain(new X509Certificate[] { interCert, leafCert }, true));
    // A lone leaf is refused because its issuer, the intermediate, is not in the CA directory.
    assertFalse(v.isTrustedChain(new X509Certificate[] { leafCert }));
    assertFalse(v.isTrustedChain(new X509Certificate[] { iaik(other.issue("CN=x").cert), otherCert }));
    // a look-alike of the trusted CA (same name, other key)
    TestPki fake = TestPki.ca("C=DE,O=Test,CN=Root CA");
    // Same subject name as the trusted root but a different key, so matching by name alone would
    // wrongly accept it; the refusal shows the key is checked.
    assertFalse(v.isTrustedChain(new X509Certificate[] { iaik(fake.issue("CN=y").cert) }));

    wmChainVerifier none = new wmChainVerifier();
    // A verifier with no authorities loaded trusts any chain until setTrustByDefault(false) turns
    // that off.
    assertTrue(none.isTrustedChain(new X509Certificate[] { leafCert }));
    none.setTrustByDefault(false);
    assertFalse(none.isTrustedChain(new X509Certificate[] { leafCert }));
  }

  @Test
  public void verifyChainRefusesBrokenExpiredAndNonCaLinks() throws Exception {
    wmChainVerifier v = new wmChainVerifier();
    // verifyChain needs no trusted CA: false takes the chain leaf-first, and true takes it
    // root-first.
    assertTrue(v.verifyChain(new X509Certificate[] { leafCert, interCert, caCert }, false));
    assertTrue(v.verifyChain(new X509Certificate[] { caCert, interCert, leafCert }, true));
    try {
      // Leaving out the intermediate breaks the link, because the root did not sign the leaf.
      v.verifyChain(new X509Certificate[] { leafCert, caCert }, false);
      fail();
    } catch (LocalizedCertificateException expected) {
    }
    try {
      v.verifyChain(new X509Certificate[] { leafCert, otherCert }, false);
      fail();
    } catch (LocalizedCertificateException expected) {
    }

    // A negative last issue argument yields a certificate that is already expired, while its
    // signature still links correctly to interCert.
    X509Certificate[] expired = { iaik(inter.issue("CN=old", false, -3600000L).cert), interCert };
    try {
      v.verifyChain(expired, false);
      fail();
    } catch (CertificateExpiredException expected) {
    }
    // Switches off only the date check, so the same expired chain now passes.
    v.allowExpiredChains(true);
    assertTrue(v.verifyChain(expired, false));

    // an end-entity certificate that signed another: let through unless extension checks are on
    X509Certificate[] nonCa = { iaik(leaf.issue("CN=below").cert), leafCert };
    // With extension checks off, only signatures and dates matter, so a leaf acting as an issuer
    // passes.
    assertTrue(v.verifyChain(nonCa, false));
    // Once on, the leaf's lack of CA status is caught; only some CertificateException is required,
    // not a particular subclass.
    v.setExtensionChecking(true);
    try {
      v.verifyChain(nonCa, false);
      fail();
    } catch (CertificateException expected) {
    }
  }

  @Test
  public void cloneGainsTrustedCertificatesAlone() throws Exception {
    wmChainVerifier v = new wmChainVerifier();
    v.addTrustedCertificate(caCert);
    // The copy starts out trusting the root, but adding to the copy must not change the original's
    // set.
    wmChainVerifier copy = (wmChainVerifier) v.clone();
    // a second CA under the same name, trusted by the copy only
    TestPki twin = TestPki.ca("C=DE,O=Test,CN=Root CA");
    // twin shares the root's subject name but has its own key, so only the key tells the two roots
    // apart.
    copy.addTrustedCertificate(iaik(twin.cert));
    X509Certificate[] chain = { iaik(twin.issue("CN=z").cert) };
    assertTrue(copy.isTrustedChain(chain));
    assertFalse(v.isTrustedChain(chain));
  }
}
