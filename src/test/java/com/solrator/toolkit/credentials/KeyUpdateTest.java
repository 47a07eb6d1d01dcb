/*
 * Updates the encryption keys and then the signing keys of a user logged in from a profile file
 * and the client ini file. The change is checked in memory and again after logging in from the
 * rewritten profile. Both protocol versions run the same sequence, each passing its own CA key
 * name to pki.ini. A further test shows that an update is refused, with the certificates and
 * keyUpdatePerformed left unchanged, when the writer is a stream or the CA is stopped.
 */
package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.StandInPki;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Key updates of a logged-in user: new certificates from the CA, the old decryption key kept,
 * the profile written.
 */
public class KeyUpdateTest {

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

  private void updateKeys(String dn, int version, String caKey) throws Exception {
    File profile = folder.newFile();
    // The enrolled user is logged out at once; the update runs on a new User built from the
    // profile path, the password and the ini file.
    pki.enrol(dn, profile, "Password1", version).logout();
    File ini = pki.ini(folder.getRoot(), caKey);
    User user = new User(profile.getPath(), new SecureStringBuffer("Password1"), ini.getPath());
    X509Certificate encryption = user.getEncryptionCertificate();
    X509Certificate verification = user.getVerificationCertificate();

    assertTrue(user.updateEncryptionKeys());
    assertTrue(!encryption.equals(user.getEncryptionCertificate()));
    // The two decryption keys from enrolment plus the new encryption key give three, and the old
    // key is still found by the issuer and serial number of the replaced certificate.
    assertEquals(3, user.getDecryptionKeys().length);
    assertTrue(user.getDecryptionKey((iaik.asn1.structures.Name) encryption.getIssuerDN(), encryption.getSerialNumber().toString()) != null);
    assertTrue(user.updateSigningKeys());
    assertTrue(!verification.equals(user.getVerificationCertificate()));
    assertTrue(user.keyUpdatePerformed());
    X509Certificate newEncryption = user.getEncryptionCertificate();
    X509Certificate newVerification = user.getVerificationCertificate();
    user.logout();

    // Logging in again from the same file shows that both updates were written there and that the
    // signing update added no decryption key.
    User again = new User(profile.getPath(), new SecureStringBuffer("Password1"), ini.getPath());
    assertEquals(newEncryption, again.getEncryptionCertificate());
    assertEquals(newVerification, again.getVerificationCertificate());
    assertEquals(3, again.getDecryptionKeys().length);
  }

  @Test
  public void updatesOverPkixCmp() throws Exception {
    updateKeys("CN=Alice,O=Test,C=US", CredentialCreator.PKIX5Version, "Authority");
  }

  @Test
  public void updatesOverPkix4() throws Exception {
    updateKeys("CN=Bob,O=Test,C=US", CredentialCreator.PKIX4Version, "Manager");
  }

  @Test
  public void needsAWritableProfileAndTheCa() throws Exception {
    User user = pki.enrol("CN=Carol,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    user.setCredentialWriter(new StreamProfileWriter(new java.io.ByteArrayOutputStream(), null, 0));
    try {
      user.updateEncryptionKeys();
      fail("an update with a stream writer");
    } catch (UserFatalException expected) {
    }
    user.setCredentialWriter(new FilenameProfileWriter(folder.newFile().getPath(), null, 0));
    X509Certificate encryption = user.getEncryptionCertificate();
    pki.ca.stop();
    try {
      user.updateEncryptionKeys();
      fail("an update without the CA");
    } catch (UserFatalException expected) {
    } finally {
      // The shared PKI is stopped and replaced even when the assertion fails, because its CA was
      // shut down and the other tests of the class need a running one.
      pki.stop();
      pki = new StandInPki();
    }
    assertEquals(encryption, user.getEncryptionCertificate());
    assertFalse(user.keyUpdatePerformed());
  }
}
