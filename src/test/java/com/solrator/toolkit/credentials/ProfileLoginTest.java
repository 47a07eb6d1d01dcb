/*
 * Logs a user in from a profile file, checks that the loaded keys match their certificates, logs
 * out, and refuses a wrong password or a changed profile. One profile and one client ini file are
 * made before all tests and shared between them. The tamper test writes its altered copies to a
 * separate file, so the shared profile stays intact. The User constructor that takes the ini path
 * logs in at once, while pki.user() gives a User that logs in through a reader.
 */
package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.StandInPki;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logging in from a profile file with the client ini file, and out again.
 */
public class ProfileLoginTest {

  /**
   * This is a class rule so that the folder already exists in the static setup that writes the
   * profile and the ini file.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static StandInPki pki;
  private static File profile;
  private static File ini;

  @BeforeClass
  public static void start() throws Exception {
    pki = new StandInPki();
    profile = folder.newFile("alice.epf");
    pki.enrol("CN=Alice,O=Test,C=US", profile, "Password1", CredentialCreator.PKIX5Version).logout();
    ini = pki.ini(folder.getRoot(), "Authority");
  }

  @AfterClass
  public static void stop() {
    pki.stop();
  }

  @Test
  public void logsInWithTheKeysAndCertificatesOfTheProfileAndOut() throws Exception {
    // The constructor logs the user in from the profile and the ini file.
    User user = new User(profile.getPath(), new SecureStringBuffer("Password1"), ini.getPath());
    // A second login on the already logged-in user, through a FilenameProfileReader on the same
    // file, succeeds with result 0.
    assertEquals(0, user.login(new FilenameProfileReader(profile.getPath()), new SecureStringBuffer("Password1")));
    // the signing key matches the verification certificate
    Signature s = Signature.getInstance("SHA1withRSA");
    s.initSign(user.getSigningKey());
    s.update("data".getBytes());
    byte[] signature = s.sign();
    Signature v = Signature.getInstance("SHA1withRSA", "SunRsaSign");
    v.initVerify(user.getVerificationCertificate().getPublicKey());
    v.update("data".getBytes());
    assertTrue(v.verify(signature));
    // the decryption key of the encryption certificate
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
    c.init(Cipher.ENCRYPT_MODE, user.getEncryptionCertificate().getPublicKey());
    PrivateKey key = user.getDecryptionKey();
    Cipher d = Cipher.getInstance("RSA/2/PKCS1Padding");
    d.init(Cipher.DECRYPT_MODE, key);
    assertEquals("secret", new String(d.doFinal(c.doFinal("secret".getBytes()))));
    // Two issuers, one for each decryption key kept after enrolment.
    assertEquals(2, user.getDecryptionIssuers().length);

    final boolean[] notified = new boolean[1];
    // The listener only records that it was called.
    user.addLogoutListener(new LogoutListener() {
      public void logout() {
        notified[0] = true;
      }
    });
    user.logout();
    assertTrue(notified[0]);
    assertFalse(user.isLoggedIn());
    try {
      user.getSigningKey();
      fail("keys after logout");
    } catch (UserNotLoggedInException expected) {
    }
  }

  @Test
  public void refusesAWrongPassword() throws Exception {
    try {
      new User(profile.getPath(), new SecureStringBuffer("Password2"), ini.getPath());
      fail("a wrong password was accepted");
    } catch (UserBadPasswordException expected) {
    }
  }

  @Test
  public void refusesATamperedProfile() throws Exception {
    IniFile copy = new IniFile(profile.getPath());
    String key = copy.getString("Digital Signature", "&Key");
    // The eleventh character of the stored key becomes 'B' if it was 'A' and 'A' otherwise, so the
    // value always differs from the original and keeps its length.
    copy.putString("Digital Signature", "&Key", key.substring(0, 10) + (key.charAt(10) == 'A' ? 'B' : 'A') + key.substring(11));
    File tampered = folder.newFile("tampered.epf");
    FileOutputStream out = new FileOutputStream(tampered);
    copy.writeStream(out);
    out.close();
    // Each login attempt uses a fresh User.
    User user = pki.user();
    try {
      user.login(new FilenameProfileReader(tampered.getPath()), new SecureStringBuffer("Password1"));
      fail("a changed key entry was accepted");
    } catch (java.security.KeyException expected) {
    }
    // a changed protection setting fails the CRC check, not the password
    copy = new IniFile(profile.getPath());
    // The profile is reread from the intact original, so the hash count is the only difference.
    copy.putInt("Password Token", "HashCount", copy.getInt("Password Token", "HashCount") + 1);
    out = new FileOutputStream(tampered);
    copy.writeStream(out);
    out.close();
    try {
      pki.user().login(new FilenameProfileReader(tampered.getPath()), new SecureStringBuffer("Password1"));
      fail("a changed hash count was accepted");
    } catch (UserFatalException expected) {
      assertTrue(expected.getMessage().indexOf("CRC") >= 0);
    }
  }
}
