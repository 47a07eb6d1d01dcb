/*
 * Checks EntrustChainVerifier against the PKI that is started once for the class. A verifier built
 * from one enrolled user trusts that user's CA. It accepts the chain of a second user from the
 * same CA and rejects a certificate issued under an unrelated name and key, as well as an empty
 * chain. It then rejects the second user's chain once that certificate is revoked.
 */
package com.solrator.toolkit.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.StandInPki;
import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.x509.TestPki;

import iaik.x509.X509Certificate;

import java.security.KeyPair;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A peer's certificate chain checked for an SSL connection against a logged-in user's store.
 */
public class EntrustChainVerifierTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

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
  public void acceptsPeersOfTheUsersCaOnly() throws Exception {
    User alice = pki.enrol("CN=Alice Peer,O=Test,C=US", folder.newFile("alice.epf"), "Password1", CredentialCreator.PKIX5Version);
    User bob = pki.enrol("CN=Bob Peer,O=Test,C=US", folder.newFile("bob.epf"), "Password1", CredentialCreator.PKIX5Version);
    EntrustChainVerifier verifier = new EntrustChainVerifier(alice);
    // The first trusted principal is the subject of the user's CA.
    assertEquals(alice.getCaCertificate().getSubjectDN(), verifier.getTrustedPrincipals().nextElement());

    X509Certificate[] chain = { bob.getVerificationCertificate(), bob.getCaCertificate() };
    assertTrue(verifier.verifyChain(chain, null));

    KeyPair other = TestPki.rsaKeyPair();
    // The certificate is signed by a key pair that has no link to the CA.
    X509Certificate foreign = new X509Certificate(TestPki.certificate("CN=Mallory,O=Test,C=US",
        TestPki.rsaKeyPair().getPublic(), "CN=Other CA,O=Test,C=US", other, 5, -1));
    assertFalse(verifier.verifyChain(new X509Certificate[] { foreign }, null));
    assertFalse(verifier.verifyChain(new X509Certificate[0], null));

    // Revocation comes last because it affects bob's chain for the rest of the shared PKI's life.
    pki.ca.revoke(bob.getVerificationCertificate().getSerialNumber());
    assertFalse(verifier.verifyChain(chain, null));
  }
}
