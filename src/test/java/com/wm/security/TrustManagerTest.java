/*
 * Builds, once per class, a root CA, an intermediate CA, a client certificate issued by the
 * intermediate, and an unrelated CA. It then checks how the decider from TrustManager's manager
 * picks the client key and chain to offer and how it judges a peer's chain. Client credentials
 * come either from the static key and chain set on TrustManager or from files named by system
 * properties. The @After step clears both, so each test starts without credentials. The extra
 * providers are installed before any certificate is made.
 */
package com.wm.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.security.cert.wmChainVerifier;

import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLCertificate;

import java.security.InvalidKeyException;
import java.security.Principal;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Client credentials and trust through TrustManager, wmTrustDeciderManager and wmTrustDecider. */
public class TrustManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static TestPki ca, inter, leaf, other;
  /**
   * A one-entry certificate-type list handed to every getCertificate call.
   */
  static final byte[] RSA_SIGN = { 1 };

  @BeforeClass
  public static void pki() throws Exception {
    TestPki.providers();
    ca = TestPki.ca("C=DE,O=Test,CN=Root CA");
    inter = ca.issue("C=DE,O=Test,CN=Sub CA", true, 86400000L);
    leaf = inter.issue("C=DE,O=Test,CN=client");
    other = TestPki.ca("C=DE,O=Other,CN=Other CA");
  }

  @After
  public void reset() {
    TrustManager.setKeyAndChain(null);
    System.clearProperty(wmTrustDecider.IGNORE_EMPTY_AUTH_LIST_PROP);
    System.clearProperty(wmTrustDecider.SIGNED_CERT_PROP);
    System.clearProperty(wmTrustDecider.CA_CERT_PROP);
    System.clearProperty(wmTrustDecider.PRIV_KEY_PROP);
  }

  /**
   * Gives the subject name as the IAIK certificate class reports it, which is the form passed in
   * the authority lists below.
   */
  static Principal subject(TestPki p) throws Exception {
    return new iaik.x509.X509Certificate(p.cert).getSubjectDN();
  }

  @Test
  public void offersClientCertificateToServersThatNameItsCa() throws Exception {
    TrustManager.main(new String[0]);
    assertTrue(TrustManager.getManager() instanceof wmTrustDeciderManager);

    String key = TestPki.write(tmp.newFile(), leaf.pkcs8()).getPath();
    String[] certs = { TestPki.write(tmp.newFile(), leaf.cert.getEncoded()).getPath(),
        TestPki.write(tmp.newFile(), inter.cert.getEncoded()).getPath() };
    Object kac = TrustManager.loadKeyAndChain(key, certs);
    TrustManager.setKeyAndChain(kac);
    assertSame(kac, TrustManager.getKeyAndChain());

    wmTrustDecider d = (wmTrustDecider) TrustManager.getManager().createTrustDecider();
    d.init();
    assertSame(((KeyAndCert) kac).getPrivateKey(), d.getPrivateKey());
    // The chain is offered although the list names the root CA, which is not in the chain but
    // issued its top certificate. A list naming only the other CA gets null.
    SSLCertificate offered = d.getCertificate(RSA_SIGN, new Principal[] { subject(other), subject(ca) }, "RSA");
    assertArrayEquals(new X509Certificate[] { leaf.cert, inter.cert }, offered.getCertificateChain());
    assertNull(d.getCertificate(RSA_SIGN, new Principal[] { subject(other) }, "RSA"));
    // An empty authority list gets nothing until IGNORE_EMPTY_AUTH_LIST_PROP is true and init runs
    // again, so init rereads the property.
    assertNull(d.getCertificate(RSA_SIGN, new Principal[0], "RSA"));
    System.setProperty(wmTrustDecider.IGNORE_EMPTY_AUTH_LIST_PROP, "true");
    d.init();
    assertNotNull(d.getCertificate(RSA_SIGN, new Principal[0], "RSA"));

    try {
      // A key file with no key in it fails with InvalidKeyException.
      TrustManager.loadKeyAndChain(TestPki.write(tmp.newFile(), "no key".getBytes()).getPath(), certs);
      fail();
    } catch (InvalidKeyException expected) {
    }
  }

  @Test
  public void deciderLoadsCredentialsFromSettingsWhenNoneAreSet() throws Exception {
    System.setProperty(wmTrustDecider.SIGNED_CERT_PROP, TestPki.write(tmp.newFile(), leaf.cert.getEncoded()).getPath());
    System.setProperty(wmTrustDecider.PRIV_KEY_PROP, TestPki.write(tmp.newFile(), leaf.pkcs1()).getPath());
    wmTrustDecider d = (wmTrustDecider) TrustManager.getManager().createTrustDecider();
    d.init();
    // A certificate file and a PKCS#1 key file alone load no key. Once a PEM CA certificate file
    // is also named, the next init loads the key, and the chain answers a list naming the
    // intermediate.
    assertNull(d.getPrivateKey());

    System.setProperty(wmTrustDecider.CA_CERT_PROP, TestPki.write(tmp.newFile(), TestPki.pem(inter.cert).getBytes()).getPath());
    d.init();
    assertNotNull(d.getPrivateKey());
    assertNotNull(d.getCertificate(RSA_SIGN, new Principal[] { subject(inter) }, "RSA"));
  }

  @Test
  public void peerIsTrustedByDefaultOrWhenItsChainEndsInATrustedCa() throws Exception {
    wmTrustDecider d = (wmTrustDecider) TrustManager.getManager().createTrustDecider();
    d.init();
    SSLCertificate chain = new SSLCertificate(new X509Certificate[] { leaf.cert, inter.cert });
    SSLCertificate foreign = new SSLCertificate(new X509Certificate[] { other.issue("CN=server").cert });
    // A negative validity makes TestPki date the certificate from two days ago to one hour ago, so
    // it has already expired.
    SSLCertificate expired = new SSLCertificate(new X509Certificate[] { inter.issue("CN=old", false, -3600000L).cert });
    // trusted CAs are read from files as the tree's certificates, as from watt.security.CADir
    X509Certificate root = new iaik.x509.X509Certificate(ca.cert);
    wmChainVerifier v = wmChainVerifier.getDefault();
    // The verifier from getDefault is shared, so its trusted list is saved here and restored in
    // finally for the other tests.
    X509Certificate[] before = v.getTrustedCertificates();
    try {
      // With no trusted CAs, even a foreign chain passes but an expired certificate does not. Once
      // the root is trusted, only chains ending at it pass, and a null chain is refused.
      v.setTrustedCertificates(new X509Certificate[0]);
      assertTrue(d.isTrustedPeer(foreign));
      assertFalse(d.isTrustedPeer(expired));
      v.setTrustedCertificates(new X509Certificate[] { root });
      assertTrue(d.isTrustedPeer(chain));
      assertFalse(d.isTrustedPeer(foreign));
      assertFalse(d.isTrustedPeer(null));
    } finally {
      v.setTrustedCertificates(before);
    }
  }

  @Test
  public void noCertificateOfferedForAMissingAuthorityList() throws Exception {
    wmTrustDecider d = (wmTrustDecider) TrustManager.getManager().createTrustDecider();
    // A key and chain set directly on the decider is still not offered when the authority list is
    // null.
    d.setKeyAndCert(new KeyAndCert(new X509Certificate[] { leaf.cert, inter.cert }, leaf.keys.getPrivate()));
    d.init();
    assertNull(d.getCertificate(RSA_SIGN, null, "RSA"));
  }
}
