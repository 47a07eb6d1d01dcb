/*
 * Recovers enrolled users at the CA of a shared StandInPki over both protocol versions. A recovery
 * restores the archived encryption key and certificate but issues a new verification certificate.
 * recoverUser returns a fresh reference number and authorization code for an already enrolled
 * name, and the recover helper passes them to a CredentialRecoverer during login. The CA refuses
 * codes from addUser, a mix of recovery and creation codes, and a 512-bit signing key.
 */
package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.StandInPki;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.File;

import javax.crypto.Cipher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Recovery: a CredentialRecoverer gets a new signing certificate and the archived encryption keys
 * from the CA, and a new profile is written.
 */
public class CredentialRecovererTest {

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
   * Logs in a fresh User with a 1024-bit RSA CredentialRecoverer and writes the new profile under
   * a password other than the one used at enrolment.
   */
  private User recover(String[] codes, int version, File profile) throws Exception {
    User user = pki.user();
    user.setCredentialWriter(new FilenameProfileWriter(profile.getPath(), null, 0));
    user.login(new CredentialRecoverer(new SecureStringBuffer(codes[0]), new AuthorizationCode(new StringBuffer(codes[1])),
        CredentialRecoverer.RSASignature, 1024, version), new SecureStringBuffer("Password3"));
    return user;
  }

  @Test
  public void restoresTheEncryptionKeysOverEitherProtocol() throws Exception {
    User lost = pki.enrol("CN=Alice,O=Test,C=US", folder.newFile("alice.epf"), "Password1", CredentialCreator.PKIX5Version);
    // A message is encrypted to the lost user's encryption certificate before any recovery, so
    // decrypting it later shows that the recovered private key is the archived one.
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
    c.init(Cipher.ENCRYPT_MODE, lost.getEncryptionCertificate().getPublicKey());
    byte[] message = c.doFinal("for Alice".getBytes());
    int[] versions = { CredentialRecoverer.PKIX5Version, CredentialRecoverer.PKIX4Version };
    for (int i = 0; i < versions.length; i++) {
      File profile = new File(folder.getRoot(), "recovered" + i + ".epf");
      // Each pass asks the CA for new recovery codes for the same name, so Alice is recovered
      // twice, once per protocol version.
      User user = recover(pki.ca.recoverUser("CN=Alice,O=Test,C=US"), versions[i], profile);
      assertTrue(profile.exists());
      assertEquals(lost.getEncryptionCertificate(), user.getEncryptionCertificate());
      assertTrue(!lost.getVerificationCertificate().equals(user.getVerificationCertificate()));
      Cipher d = Cipher.getInstance("RSA/2/PKCS1Padding");
      d.init(Cipher.DECRYPT_MODE, user.getDecryptionKey());
      assertEquals("for Alice", new String(d.doFinal(message)));
    }
  }

  @Test
  public void refusesA512BitSigningKey() throws Exception {
    // Erin is enrolled first so that the CA has a user to recover.
    pki.enrol("CN=Erin,O=Test,C=US", folder.newFile("erin.epf"), "Password1", CredentialCreator.PKIX5Version);
    int[] types = { CredentialRecoverer.RSASignature, CredentialRecoverer.DSASignature };
    for (int i = 0; i < types.length; i++) {
      // Recovery codes are requested anew for each key type, and a refused attempt must write no
      // profile.
      String[] codes = pki.ca.recoverUser("CN=Erin,O=Test,C=US");
      File profile = new File(folder.getRoot(), "erin" + i + ".epf");
      User user = pki.user();
      user.setCredentialWriter(new FilenameProfileWriter(profile.getPath(), null, 0));
      try {
        user.login(new CredentialRecoverer(new SecureStringBuffer(codes[0]), new AuthorizationCode(new StringBuffer(codes[1])),
            types[i], 512, CredentialRecoverer.PKIX5Version), new SecureStringBuffer("Password3"));
        fail("a 512-bit signing key was certified");
      } catch (UserFatalException expected) {
      }
      assertTrue(!profile.exists());
    }
  }

  @Test
  public void refusesCodesNotIssuedForARecovery() throws Exception {
    pki.enrol("CN=Bob,O=Test,C=US", folder.newFile("bob.epf"), "Password1", CredentialCreator.PKIX4Version);
    String[] codes = pki.ca.recoverUser("CN=Bob,O=Test,C=US");
    String[] creation = pki.ca.addUser("CN=Carol,O=Test,C=US");
    // The first pair combines Bob's recovery reference number with Carol's creation authorization
    // code; the second is Carol's creation pair as issued.
    String[][] refused = { { codes[0], creation[1] }, creation };
    for (int i = 0; i < refused.length; i++) {
      try {
        recover(refused[i], CredentialRecoverer.PKIX4Version, new File(folder.getRoot(), "bob" + i + ".epf"));
        fail("recovery with " + refused[i][0] + " " + refused[i][1]);
      } catch (UserFatalException expected) {
      }
    }
    // over PKIX-CMP the CA's reason reaches the user
    try {
      // Carol's creation codes are tried again over PKIX5Version to read the reason from the
      // exception message.
      recover(creation, CredentialRecoverer.PKIX5Version, new File(folder.getRoot(), "carol.epf"));
      fail("recovery with codes for a new user");
    } catch (UserFatalException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().endsWith("The code is not for a recovery."));
    }
  }
}
