/*
 * Enrols users at the CA that StandInPki runs and checks the result: a full enrolment over each
 * protocol version, refusal of a wrong or reused authorization code, refusal of a 512-bit signing
 * key, and refusal of a malformed code. One StandInPki is started before the tests of the class
 * and stopped after them, so each test registers its own distinguished names on it. A
 * FilenameProfileWriter set on the User before login receives the profile file. addUser returns
 * the reference number at index 0 and the authorization code at index 1.
 */
package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.StandInPki;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Enrolment: a CredentialCreator gets the user's keys and certificates from the CA with the
 * reference number and authorization code, and the profile is written.
 */
public class CredentialCreatorTest {

  /**
   * A fresh temporary folder per test holds the profile files, and JUnit deletes it after each
   * test.
   */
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

  /**
   * Checks a newly enrolled user in memory and then in the written profile file. There the
   * ProfileType entry tells which protocol version was used, and KeyCount matches the two
   * decryption keys.
   */
  private void assertEnrolled(User user, File profile, String profileType) throws Exception {
    assertTrue(user.isLoggedIn());
    assertEquals(pki.ca.getCaCertificate().getSubjectX500Principal(), user.getCaCertificate().getSubjectX500Principal());
    assertEquals(user.getEncryptionCertificate().getSubjectDN(), user.getVerificationCertificate().getSubjectDN());
    assertNotNull(user.getSigningKey());
    // the encryption key, and the signing key kept in the key history
    assertEquals(2, user.getDecryptionKeys().length);
    IniFile written = new IniFile(profile.getPath());
    assertEquals(profileType, written.getString("Options", "ProfileType"));
    assertEquals(2, written.getInt("Private Keys", "KeyCount"));
    assertTrue(written.getString("Digital Signature", "&Key").length() > 0);
    // the certificates were published in the directory
    assertNotNull(pki.directory().getAttr(user.getEncryptionCertificate().getSubjectDN().getName(), "userCertificate"));
  }

  @Test
  public void createsTheUserOverEitherProtocolAndWritesTheProfile() throws Exception {
    // PKIX5Version is expected to write ProfileType PKIX_2, and PKIX4Version plain PKIX.
    File alice = folder.newFile("alice.epf");
    assertEnrolled(pki.enrol("CN=Alice,O=Test,C=US", alice, "Password1", CredentialCreator.PKIX5Version), alice, "PKIX_2");
    File bob = folder.newFile("bob.epf");
    assertEnrolled(pki.enrol("CN=Bob,O=Test,C=US", bob, "Password1", CredentialCreator.PKIX4Version), bob, "PKIX");
  }

  /**
   * Logs in a fresh User with a CredentialCreator for a 1024-bit RSA signing key, writing the
   * profile to the given file, so a refusal surfaces as the exception that login throws.
   */
  private void enrolWith(String refNo, String code, int version, File profile) throws Exception {
    User user = pki.user();
    user.setCredentialWriter(new FilenameProfileWriter(profile.getPath(), null, 0));
    user.login(new CredentialCreator(new SecureStringBuffer(refNo), new AuthorizationCode(new StringBuffer(code)),
        CredentialCreator.RSASignature, 1024, version), new SecureStringBuffer("Password1"));
  }

  @Test
  public void refusesAWrongOrUsedAuthorizationCode() throws Exception {
    // Carol's reference number is paired with Dave's authorization code, so the code is well
    // formed but was issued for another user.
    String[] codes = pki.ca.addUser("CN=Carol,O=Test,C=US");
    String other = pki.ca.addUser("CN=Dave,O=Test,C=US")[1];
    File profile = new File(folder.getRoot(), "carol.epf");
    int[] versions = { CredentialCreator.PKIX5Version, CredentialCreator.PKIX4Version };
    for (int i = 0; i < versions.length; i++) {
      try {
        enrolWith(codes[0], other, versions[i], profile);
        fail("a wrong authorization code was accepted");
      } catch (java.security.cert.CertificateException expected) {
        // the policy request is refused first
      } catch (UserFatalException expected) {
      }
      // A refused enrolment must leave no profile file behind; the same path is reused for the
      // successful enrolment below.
      assertFalse(profile.exists());
    }
    enrolWith(codes[0], codes[1], CredentialCreator.PKIX5Version, profile);
    assertTrue(profile.exists());
    try {
      // The codes just used for the PKIX5Version enrolment are tried again over PKIX4Version, so a
      // used code is refused even when the other protocol asks.
      enrolWith(codes[0], codes[1], CredentialCreator.PKIX4Version, new File(folder.getRoot(), "again.epf"));
      fail("a used authorization code was accepted");
    } catch (UserFatalException expected) {
    }
  }

  @Test
  public void refusesA512BitSigningKey() throws Exception {
    int[] types = { CredentialCreator.RSASignature, CredentialCreator.DSASignature };
    for (int i = 0; i < types.length; i++) {
      // Each key type gets its own user, codes and profile path.
      String[] codes = pki.ca.addUser("CN=Erin" + i + ",O=Test,C=US");
      File profile = new File(folder.getRoot(), "erin" + i + ".epf");
      User user = pki.user();
      user.setCredentialWriter(new FilenameProfileWriter(profile.getPath(), null, 0));
      try {
        user.login(new CredentialCreator(new SecureStringBuffer(codes[0]), new AuthorizationCode(new StringBuffer(codes[1])),
            types[i], 512, CredentialCreator.PKIX5Version), new SecureStringBuffer("Password1"));
        fail("a 512-bit signing key was certified");
      } catch (UserFatalException expected) {
      }
      assertFalse(profile.exists());
    }
  }

  @Test
  public void refusesAMalformedAuthorizationCode() throws Exception {
    try {
      // The constructor itself rejects the code, so this check needs no CA.
      new AuthorizationCode(new StringBuffer("ABCD-EFGH-IJKX"));
      fail("a code with a wrong check character was accepted");
    } catch (com.solrator.toolkit.exceptions.AuthorizationCodeException expected) {
    }
  }
}
