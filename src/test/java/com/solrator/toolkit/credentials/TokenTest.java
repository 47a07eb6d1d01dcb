/*
 * Puts a user's credentials on a PKCS#11 token, driven through the MemoryToken library class, and
 * reads them back with a TokenReader for a slot and a PIN. The credentials get there in two ways.
 * A TokenInitializer set as the writer copies an enrolled user's keys to a slot. Alternatively, a
 * TokenCredentialCreator or TokenCredentialRecoverer has the signing key made on the token during
 * login, with a TokenWriter that also writes an aux profile. The user's password is used as the
 * PIN when the slot is read back. The token connection and the PKI are opened once for the class,
 * and each test names the slot it uses.
 */
package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.PKCS7DecodeStream;
import com.solrator.toolkit.PKCS7EncodeStream;
import com.solrator.toolkit.StandInPki;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Credentials on a PKCS#11 token (the in-memory stand-in token): written from a profile, created
 * and recovered at the CA with the signing key made on the token, and read back.
 */
public class TokenTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static StandInPki pki;
  /**
   * A single connection to the token library, shared by every test of the class.
   */
  private static PKCS11LibraryConnection token;

  @BeforeClass
  public static void start() throws Exception {
    pki = new StandInPki();
    token = new PKCS11LibraryConnection("com.solrator.toolkit.pkcs11.MemoryToken");
  }

  @AfterClass
  public static void stop() {
    pki.stop();
  }

  /**
   * Logs a new User in from the given slot, with the PIN given as the password.
   */
  private static User read(long slot, String pin) throws Exception {
    User user = pki.user();
    user.login(new TokenReader(token, slot), new SecureStringBuffer(pin));
    return user;
  }

  /** The user signs on the token; the signature verifies. */
  private static void assertSigns(User user) throws Exception {
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    PKCS7EncodeStream out = new PKCS7EncodeStream(user, signed, PKCS7EncodeStream.SIGN_ONLY);
    out.write("signed on the token".getBytes());
    out.close();
    // The whole signed message is read and discarded, so any error the decoder raises while
    // processing it fails the test.
    InputStream in = new PKCS7DecodeStream(user, new ByteArrayInputStream(signed.toByteArray()));
    while (in.read() >= 0) {
    }
    in.close();
  }

  @Test
  public void writesAProfileToATokenAndReadsItBack() throws Exception {
    User user = pki.enrol("CN=Alice,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    // Slot 0 is written using the PIN sopin123 and the label Alice, the folder path and the name
    // alice are passed for the aux profile, and createAuxProfile(false) is called before the
    // writer is used.
    TokenInitializer initializer = new TokenInitializer(0, token, new SecureStringBuffer("sopin123"), "Alice",
        folder.getRoot().getPath(), "alice", null, 0);
    initializer.createAuxProfile(false);
    user.setCredentialWriter(initializer);
    user.write();

    // The slot is read with the profile password as its PIN.
    User fromToken = read(0, "Password1");
    assertEquals(user.getVerificationCertificate(), fromToken.getVerificationCertificate());
    assertEquals(user.getEncryptionCertificate(), fromToken.getEncryptionCertificate());
    // The signing key read back is of type TokenPrivateKey, and assertSigns shows that it still
    // makes verifiable signatures.
    assertEquals("TokenPrivateKey",
        ((com.solrator.toolkit.security.provider.PrivateKey) fromToken.getSigningKey()).getType());
    assertSigns(fromToken);
    fromToken.logout();
    try {
      read(0, "Password9");
      fail("a wrong PIN was accepted");
    } catch (UserFatalException expected) {
    }
  }

  @Test
  public void changesTheUserPinOfAWrittenToken() throws Exception {
    User user = pki.enrol("CN=Carol,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    user.setCredentialWriter(new TokenInitializer(4, token, new SecureStringBuffer("sopin123"), "Carol",
        folder.getRoot().getPath(), "carol", null, 0));
    user.write();
    // The password change goes to a new profile file, not to the token.
    user.setCredentialWriter(new FilenameProfileWriter(folder.newFile().getPath(), null, 0));
    user.changePassword(new SecureStringBuffer("Password1"), new SecureStringBuffer("Password2"));
    // The token is written again with this constructor, which takes the old user PIN and the new
    // one in place of sopin123, so slot 4 then opens with Password2.
    user.setCredentialWriter(new TokenInitializer(4, token, new SecureStringBuffer("Password1"),
        new SecureStringBuffer("Password2"), "Carol", folder.getRoot().getPath(), "carol", null, 0));
    user.write();
    User fromToken = read(4, "Password2");
    assertEquals(user.getVerificationCertificate(), fromToken.getVerificationCertificate());
    fromToken.logout();
  }

  @Test
  public void refusesAPinTheTokenCannotTake() throws Exception {
    User user = pki.enrol("CN=Bob,O=Test,C=US", folder.newFile(), "Password1", CredentialCreator.PKIX5Version);
    // An 18-character password is set first, and the token writer refuses it when
    // setCredentialWriter is called, before any write.
    user.changePassword(new SecureStringBuffer("Password1"), new SecureStringBuffer("Password1Password1"));
    try {
      user.setCredentialWriter(new TokenInitializer(3, token, new SecureStringBuffer("sopin123"), "Bob",
          folder.getRoot().getPath(), "bob", null, 0));
      fail("a PIN longer than the token takes was accepted");
    } catch (UserBadPasswordException expected) {
    }
  }

  @Test
  public void refusesA512BitSigningKeyOnTheToken() throws Exception {
    String[] codes = pki.ca.addUser("CN=Ann,O=Test,C=US");
    User user = pki.user();
    // Only a TokenWriter with an aux profile is set before login; the token, slot, PIN and label
    // go to the TokenCredentialCreator.
    TokenWriter writer = new TokenWriter(folder.getRoot().getPath(), "ann", null, 0);
    writer.createAuxProfile(false);
    user.setCredentialWriter(writer);
    try {
      user.login(new TokenCredentialCreator(new SecureStringBuffer(codes[0]), new AuthorizationCode(new StringBuffer(codes[1])),
          CredentialCreator.RSASignature, 512, CredentialCreator.PKIX5Version, 1, token, new SecureStringBuffer("sopin123"), "Ann"),
          new SecureStringBuffer("Password1"));
      fail("a 512-bit signing key was certified on the token");
    } catch (UserFatalException expected) {
    }
  }

  @Test
  public void createsAndRecoversCredentialsOnTheToken() throws Exception {
    String[] codes = pki.ca.addUser("CN=Tom,O=Test,C=US");
    User user = pki.user();
    TokenWriter writer = new TokenWriter(folder.getRoot().getPath(), "tom", null, 0);
    writer.createAuxProfile(false);
    user.setCredentialWriter(writer);
    // Tom's signing key is made on slot 1 during login, and reading that slot back with Password1
    // shows that the credentials were stored there.
    user.login(new TokenCredentialCreator(new SecureStringBuffer(codes[0]), new AuthorizationCode(new StringBuffer(codes[1])),
        CredentialCreator.RSASignature, 1024, CredentialCreator.PKIX5Version, 1, token, new SecureStringBuffer("sopin123"), "Tom"),
        new SecureStringBuffer("Password1"));
    User fromToken = read(1, "Password1");
    assertEquals(user.getVerificationCertificate(), fromToken.getVerificationCertificate());
    assertSigns(fromToken);
    fromToken.logout();

    // Recovery gets new codes and writes slot 2 under Password2, using its own TokenWriter.
    String[] recovery = pki.ca.recoverUser("CN=Tom,O=Test,C=US");
    User recovered = pki.user();
    writer = new TokenWriter(folder.getRoot().getPath(), "tom", null, 0);
    writer.createAuxProfile(false);
    recovered.setCredentialWriter(writer);
    recovered.login(new TokenCredentialRecoverer(new SecureStringBuffer(recovery[0]),
        new AuthorizationCode(new StringBuffer(recovery[1])), CredentialCreator.RSASignature, 1024,
        CredentialCreator.PKIX5Version, 2, token, new SecureStringBuffer("sopin123"), "Tom"), new SecureStringBuffer("Password2"));
    User fromSecond = read(2, "Password2");
    // The recovered slot holds the original encryption certificate but a new verification
    // certificate, and its signing key works.
    assertEquals(user.getEncryptionCertificate(), fromSecond.getEncryptionCertificate());
    assertTrue(!user.getVerificationCertificate().equals(fromSecond.getVerificationCertificate()));
    assertSigns(fromSecond);
  }
}
