/*
 * Writes a logged-in user's credentials through several writers and reads them back. The cases are
 * a profile stream with default settings and under DES and triple DES, PKCS#12 for RSA and DSA
 * signing keys, and the profile loaded through the KeyStore API. It also covers the CA's policy
 * limits on PKCS#12 export and password changes with and without the ini file. In each case the
 * writer is set with setCredentialWriter and write() sends the credentials to it; a fresh User
 * from pki.user() then logs in through the matching reader to compare certificates. The PKI is
 * shared by the class, so the change to the export policy is undone in a finally block.
 */
package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.StandInPki;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writing the credentials of a logged-in user as a profile stream (under CAST5, DES or triple DES)
 * and as PKCS#12, reading them back, the profile as the toolkit's key store, and changing the
 * password.
 */
public class ProfileWritersTest {

  /**
   * A class rule keeps one folder for all tests, and each test uses its own file names in it.
   */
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
  public void writesAndReadsAProfileStreamAndPkcs12() throws Exception {
    User user = pki.enrol("CN=Alice,O=Test,C=US", folder.newFile("alice.epf"), "Password1", CredentialCreator.PKIX5Version);
    ByteArrayOutputStream profile = new ByteArrayOutputStream();
    // A null algorithm and a zero hash count are passed here, while the DES test below passes a
    // name and a count.
    StreamProfileWriter stream = new StreamProfileWriter(profile, null, 0);
    user.setCredentialWriter(stream);
    user.write();
    // A stream writer takes a single write: afterwards writePossible is false and a second write
    // is refused.
    assertFalse(stream.writePossible());
    try {
      user.write();
      fail("a stream was written twice");
    } catch (UserFatalException expected) {
    }

    User fromStream = pki.user();
    fromStream.login(new StreamProfileReader(new ByteArrayInputStream(profile.toByteArray())), new SecureStringBuffer("Password1"));
    assertEquals(user.getVerificationCertificate(), fromStream.getVerificationCertificate());

    ByteArrayOutputStream p12 = new ByteArrayOutputStream();
    // The user read from the stream is the one exported, so this also shows that the stream
    // carried the private keys.
    fromStream.setCredentialWriter(new PKCS12Writer(p12, PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS, 2000));
    fromStream.write();
    // The JDK's own PKCS12 key store from the SUN provider reads the export with the same password
    // and finds two entries, in line with SIGNING_AND_DECRYPTION_KEYS.
    KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
    store.load(new ByteArrayInputStream(p12.toByteArray()), "Password1".toCharArray());
    assertEquals(2, store.size());

    User fromP12 = pki.user();
    fromP12.login(new PKCS12Reader(new ByteArrayInputStream(p12.toByteArray())), new SecureStringBuffer("Password1"));
    assertEquals(user.getVerificationCertificate(), fromP12.getVerificationCertificate());
    assertEquals(user.getEncryptionCertificate(), fromP12.getEncryptionCertificate());
    try {
      pki.user().login(new PKCS12Reader(new ByteArrayInputStream(p12.toByteArray())), new SecureStringBuffer("Password2"));
      fail("a wrong PKCS#12 password was accepted");
    } catch (UserFatalException expected) {
    }
  }

  @Test
  public void readsBackAPkcs12WithADsaSigningKey() throws Exception {
    // Hank is enrolled by hand because a DSA signing key has to be chosen, and pki.enrol takes no
    // key type.
    String[] codes = pki.ca.addUser("CN=Hank,O=Test,C=US");
    User user = pki.user();
    user.setCredentialWriter(new FilenameProfileWriter(folder.newFile("hank.epf").getPath(), null, 0));
    user.login(new CredentialCreator(new SecureStringBuffer(codes[0]), new AuthorizationCode(new StringBuffer(codes[1])),
        CredentialCreator.DSASignature, 1024, CredentialCreator.PKIX5Version), new SecureStringBuffer("Password1"));
    ByteArrayOutputStream p12 = new ByteArrayOutputStream();
    user.setCredentialWriter(new PKCS12Writer(p12, PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS, 2000));
    user.write();
    User fromP12 = pki.user();
    fromP12.login(new PKCS12Reader(new ByteArrayInputStream(p12.toByteArray())), new SecureStringBuffer("Password1"));
    assertEquals(user.getVerificationCertificate(), fromP12.getVerificationCertificate());
    assertEquals(user.getEncryptionCertificate(), fromP12.getEncryptionCertificate());
  }

  @Test
  public void writesProfilesUnderDesAndTripleDes() throws Exception {
    User user = pki.enrol("CN=Erin,O=Test,C=US", folder.newFile("erin.epf"), "Password1", CredentialCreator.PKIX5Version);
    // Each algorithm gets its own output stream and a hash count of 2000.
    for (String alg : new String[] { "pbeWithSHA1AndDES-CBC", "pbeWithSHA1AndDES-EDE3-CBC" }) {
      ByteArrayOutputStream profile = new ByteArrayOutputStream();
      user.setCredentialWriter(new StreamProfileWriter(profile, alg, 2000));
      user.write();
      // The algorithm name appears in the profile text as the value of its MAC Algorithm entry.
      assertTrue(alg, profile.toString("ISO-8859-1").contains("MAC Algorithm=" + alg));
      User read = pki.user();
      read.login(new StreamProfileReader(new ByteArrayInputStream(profile.toByteArray())), new SecureStringBuffer("Password1"));
      assertEquals(user.getEncryptionCertificate(), read.getEncryptionCertificate());
    }
  }

  @Test
  public void aProfileIsAKeyStore() throws Exception {
    User user = pki.enrol("CN=Frank,O=Test,C=US", folder.newFile("frank.epf"), "Password1", CredentialCreator.PKIX5Version);
    ByteArrayOutputStream profile = new ByteArrayOutputStream();
    user.setCredentialWriter(new StreamProfileWriter(profile, null, 0));
    user.write();
    // The profile is opened through the JCA KeyStore API, under the type name that the toolkit's
    // provider offers.
    KeyStore store = KeyStore.getInstance("Entrust");
    store.load(new ByteArrayInputStream(profile.toByteArray()), "Password1".toCharArray());
    // There are three entries: the CA certificate, the signing key with its chain, and the
    // decryption key.
    assertEquals(3, store.size());
    assertTrue(store.isCertificateEntry("ca"));
    Certificate[] chain = store.getCertificateChain("signing");
    assertEquals(user.getVerificationCertificate(), chain[0]);
    assertEquals(user.getCaCertificate(), chain[1]);
    Signature s = Signature.getInstance("SHA1withRSA");
    // A signature made with the key from the store verifies under the first certificate of the
    // chain, so the key and the chain belong together.
    s.initSign((PrivateKey) store.getKey("signing", "Password1".toCharArray()));
    s.update(new byte[] { 1, 2, 3 });
    Signature v = Signature.getInstance("SHA1withRSA", "SunRsaSign");
    v.initVerify(chain[0].getPublicKey());
    v.update(new byte[] { 1, 2, 3 });
    assertTrue(v.verify(s.sign()));
    try {
      store.getKey("decryption", "Password2".toCharArray());
      fail("a key was given out for a wrong password");
    } catch (UnrecoverableKeyException expected) {
    }
    ByteArrayOutputStream stored = new ByteArrayOutputStream();
    // After storing and reloading, the decryption entry is still there, and its certificate is the
    // user's encryption certificate.
    store.store(stored, "Password1".toCharArray());
    KeyStore again = KeyStore.getInstance("Entrust");
    again.load(new ByteArrayInputStream(stored.toByteArray()), "Password1".toCharArray());
    assertEquals(user.getEncryptionCertificate(), again.getCertificate("decryption"));
  }

  @Test
  public void exportsToPkcs12OnlyWhereThePolicyAllows() throws Exception {
    User user = pki.enrol("CN=Bob,O=Test,C=US", folder.newFile("bob.epf"), "Password1", CredentialCreator.PKIX5Version);
    // A hash count of 500 is below the policy minimum, and the message names the minimum.
    user.setCredentialWriter(new PKCS12Writer(new ByteArrayOutputStream(), PKCS12Writer.SIGNING_KEY, 500));
    try {
      user.write();
      fail("a hash count under the policy's minimum was accepted");
    } catch (UserFatalException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().indexOf("minimum") >= 0);
    }
    // Carol is enrolled only after export is switched off, whereas Bob was enrolled under the
    // default policy; the finally block switches export back on for the other tests.
    pki.ca.setExportPermitted(false);
    try {
      User carol = pki.enrol("CN=Carol,O=Test,C=US", folder.newFile("carol.epf"), "Password1", CredentialCreator.PKIX5Version);
      carol.setCredentialWriter(new PKCS12Writer(new ByteArrayOutputStream(), PKCS12Writer.DECRYPTION_KEY, 2000));
      try {
        carol.write();
        fail("an export the policy forbids was done");
      } catch (UserFatalException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().indexOf("forbidden") >= 0);
      }
    } finally {
      pki.ca.setExportPermitted(true);
    }
  }

  @Test
  public void changesThePassword() throws Exception {
    File profile = folder.newFile("dave.epf");
    pki.enrol("CN=Dave,O=Test,C=US", profile, "Password1", CredentialCreator.PKIX5Version).logout();
    File ini = pki.ini(folder.getRoot(), "Authority");
    User user = new User(profile.getPath(), new SecureStringBuffer("Password1"), ini.getPath());
    try {
      // A too-short new password is refused. A valid change is then made, and changing back to the
      // old password is refused because it is in the password history.
      user.changePassword(new SecureStringBuffer("Password1"), new SecureStringBuffer("short"));
      fail("a password against the rules was accepted");
    } catch (UserFatalException expected) {
    }
    user.changePassword(new SecureStringBuffer("Password1"), new SecureStringBuffer("Password2"));
    try {
      user.changePassword(new SecureStringBuffer("Password2"), new SecureStringBuffer("Password1"));
      fail("a password of the history was used again");
    } catch (UserFatalException expected) {
    }
    // Fresh logins from the file show that the new password was written and that the old one no
    // longer opens the profile.
    User again = new User(profile.getPath(), new SecureStringBuffer("Password2"), ini.getPath());
    assertTrue(again.isLoggedIn());
    try {
      new User(profile.getPath(), new SecureStringBuffer("Password1"), ini.getPath());
      fail("the old password was accepted");
    } catch (UserBadPasswordException expected) {
    }
  }

  @Test
  public void changesThePasswordOffline() throws Exception {
    File profile = folder.newFile("gina.epf");
    pki.enrol("CN=Gina,O=Test,C=US", profile, "Password1", CredentialCreator.PKIX5Version).logout();
    // With no ini file the User logs in through a reader, and a FilenameProfileWriter on the same
    // path receives the rewritten profile.
    User user = new User();
    user.setCredentialWriter(new FilenameProfileWriter(profile.getPath(), null, 0));
    user.login(new FilenameProfileReader(profile.getPath()), new SecureStringBuffer("Password1"));
    user.changePassword(new SecureStringBuffer("Password1"), new SecureStringBuffer("Password2"));
    assertTrue(new User().login(new FilenameProfileReader(profile.getPath()), new SecureStringBuffer("Password2")) >= 0);
    try {
      new User().login(new FilenameProfileReader(profile.getPath()), new SecureStringBuffer("Password1"));
      fail("the old password was accepted");
    } catch (UserBadPasswordException expected) {
    }
  }
}
