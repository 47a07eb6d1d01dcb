/*
 * Holds one user's recovered credentials in memory after logon: signing key and certificate,
 * encryption certificate, a history of decryption keys, CA and root certificates, password hashes
 * and profile options. The constructor runs loadProfile, which recovers the credential through the
 * reader's delegate, checks expiry, password and the certificate chain, and sets loggedOn and the
 * statusFlags bits that the public accessors expose. Key updates and DN changes go through a PKIX
 * client chosen by createPkixClient; each opens a new manager session, calls writeProfile and
 * confirms with writeComplete, and token credentials (type 2) then reload keys from the writer's
 * delegate. Password changes re-encrypt the stored password under the encryption certificate and
 * then run doRequiredKeyUpdates, while logout destroys key material and clears every field.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.ProfileException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserCertificateRevokedException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.AnsiRandom;
import com.solrator.toolkit.security.provider.ConfinedKey;
import com.solrator.toolkit.security.provider.ECDSAKeyPairGenerator;
import com.solrator.toolkit.security.provider.ECDSAPublicKey;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.security.provider.NamedCurveFactory;
import com.solrator.toolkit.security.provider.SeedGenerator;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.PKIX;
import com.solrator.toolkit.util.PKIX4;
import com.solrator.toolkit.util.PKIXCMP;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.ZuluTime;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.X509CertificateWrapper;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.security.dsa.DSAPublicKey;
import iaik.security.random.SecRandom;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.PrivateKeyUsagePeriod;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.naming.NamingException;

/**
 * Internal toolkit class.
 */
public final class Profile {
  /**
   * True only between a successful loadProfile and logout; while it is false most accessors return
   * null or 0 and updates are refused.
   */
  private boolean loggedOn;
  /**
   * Set at the end of loadProfile when status bit 0x100 (bad password) or 0x20 (expired password)
   * is present; while true, key accessors and updates throw UserBadPasswordException until
   * changePassword clears it.
   */
  private boolean passwordChangeRequired;
  /**
   * Together with logoutPending this defers a logout: logoutIfNotBlocked, and logout itself for
   * single-login credentials, only record a pending logout while blocked, and unblockELILogout
   * then performs it.
   */
  private boolean eliLogoutBlocked;
  private boolean logoutPending;
  private User user;
  private int profileVersion;
  /**
   * Taken from the ProfileType option at load. An empty value is grouped with the Manager type as
   * a profile that createPkixClient can key-manage only when an Authority is configured, and
   * upgradeProfileType can change the value to PKIX_2.
   */
  private String profileType = "";
  /**
   * Raw option strings of the form name=value. writeProfile writes them back, so the edit made by
   * upgradeProfileType is persisted.
   */
  private Vector profileOptions;
  private String subjectDn;
  /**
   * Number of valid entries in decryptionKeys and decryptionHistory; the history lookups scan only
   * this many.
   */
  private int privateKeyCount;
  /**
   * Parallel to decryptionKeys: entry i names the certificate of key i as base64 text of the
   * issuer's DER name, a comma, then the serial number, the format findDecryptionKey rebuilds.
   * addKeyToHistory inserts at index 0.
   */
  private String[] decryptionHistory;
  private PrivateKey[] decryptionKeys;
  private PrivateKey signingKey;
  private X509Certificate encryptionCertificate;
  private X509Certificate verificationCertificate;
  private X509Certificate rootCertificate;
  private X509Certificate caCertificate;
  /**
   * Bit set seeded from the credential's mode at load and extended by this class: 0x8 and 0x10
   * after encryption and signing updates, 0x20 expired password, 0x40 and 0x80 signing or
   * encryption update needed or failed, 0x100 bad password, 0x200 DN change done, 0x400 DN change
   * needed or failed. getStatus hides it when logged out.
   */
  int statusFlags;
  /**
   * Hashes of earlier passwords, oldest first: recordPasswordHistory appends at the end and
   * trimPasswordHistory drops from the front. The password rule tester checks new passwords
   * against it.
   */
  private ByteArray[] passwordHistory;
  /**
   * Seconds since the epoch of the last password change, as set by recordPasswordHistory;
   * loadProfile passes it to the rule tester's expiry check.
   */
  private int passwordChangeTime;
  /**
   * Element 0 is the credential type as an Integer (2 for token credentials, 3 or 4 for single
   * login); element 1 holds the password encrypted under the encryption certificate's public key.
   * The whole vector is handed to the writer and token delegates.
   */
  private Vector credentialData;

  /**
   * Public constructor
   * 
   * @param reader
   *          A CredentialReader. Must not be null.
   * @param user
   *          The current user.
   * @param password
   *          The user's password.
   * @throws java.security.KeyException
   * @throws com.solrator.toolkit.exceptions.UserFatalException
   * @throws java.security.cert.CertificateException
   * @throws com.solrator.toolkit.exceptions.UserBadPasswordException
   * @throws UserCertificateRevokedException
   */
  public Profile(CredentialReader reader, User user, SecureStringBuffer password) throws KeyException,
      CertificateException, UserCertificateRevokedException, UserFatalException, UserBadPasswordException {
    // The flags are reset before loading; if loadProfile throws, the exception leaves the
    // constructor, so no caller receives a half-loaded Profile.
    loggedOn = false;
    passwordChangeRequired = false;
    eliLogoutBlocked = false;
    logoutPending = false;
    loadProfile(reader, user, password);
  }

  private void upgradeProfileType(PKIX protocol) throws ProfileException {
    StringBuffer profileOption = null;
    String option = null;
    // The type is left alone when there is nothing to edit, when it is already PKIX_2, or when the
    // client is PKIX4; otherwise the first option starting with ProfileType is rewritten to
    // ProfileType=PKIX_2. With no such option nothing changes.
    if (profileOptions == null || profileType == null) {
      return;
    }
    if (profileType.equals("PKIX_2") || protocol instanceof PKIX4) {
      return;
    }
    try {
      for (int i = 0; i < profileOptions.size(); i++) {
        option = (String) profileOptions.elementAt(i);
        option.trim();
        if (option.startsWith("ProfileType")) {
          profileOption = new StringBuffer("ProfileType=PKIX_2");
          profileOptions.setElementAt(new String(profileOption), i);
          profileType = "PKIX_2";
          break;
        }
      }
    } catch (NullPointerException ne) {
      throw new ProfileException("Failed to update profile Options:" + ne.toString());
    }
  }

  private PKIX createPkixClient() throws UserFatalException, NoSuchAlgorithmException {
    boolean fSingle = false;
    PKIX client = null;
    IniFile iniFile;
    String authorities = null;
    // Client choice: a non-empty Authority value in the ini file's settings section always yields
    // PKIXCMP; otherwise PKIX gives PKIX4, PKIX_2 gives PKIXCMP, and the empty or Manager types
    // fail. Example: profileType PKIX with an Authority set returns PKIXCMP, not PKIX4.
    if (profileType.equals("") || profileType.equals("Entrust/Manager")) {
      fSingle = true;
    }
    // Any other ProfileType value is rejected before the ini file is read.
    if (!profileType.equals("PKIX") && !profileType.equals("PKIX_2") && !fSingle) {
      throw new UserFatalException("The user profile contains an invalid \"ProfileType\" " + "setting.");
    }
    iniFile = user.getIniFile();
    if (iniFile != null) {
      authorities = iniFile.getString("Entrust Settings", "Authority");
      if (authorities != null && authorities.length() != 0) {
        client = new PKIXCMP();
      }
    }
    if (client == null) {
      if (fSingle) {
        throw new UserFatalException("Java toolkit cannot perform key management on a SEP " + "profile.");
      }
      if (profileType.equals("PKIX")) {
        client = new PKIX4();
      } else {
        client = new PKIXCMP();
      }
    }
    return client;
  }

  private KeyPair generateEcKeyPair(ECParameters ecParams, String algorithm) throws NoSuchAlgorithmException {
    ECDSAKeyPairGenerator gen;
    // The generator is looked up by algorithm name and cast, so the registered ECDSA
    // implementation must be ECDSAKeyPairGenerator; bad curve parameters are reported as
    // NoSuchAlgorithmException so callers handle one exception type.
    gen = (ECDSAKeyPairGenerator) KeyPairGenerator.getInstance(algorithm);
    try {
      gen.initialize(ecParams);
    } catch (InvalidAlgorithmParameterException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
    return gen.generateKeyPair();
  }

  private KeyPair generateSizedKeyPair(int size, String algorithm) throws NoSuchAlgorithmException {
    KeyPairGenerator gen;
    SecRandom rnd;
    byte[] b = new byte[20];
    AnsiRandom dummy = new AnsiRandom();
    SeedGenerator seedGen = new SeedGenerator();
    // An AnsiRandom seeded from a strong seed is passed to the generator, so key material comes
    // from that random source.
    byte[] s = seedGen.getStrongSeed(null);
    rnd = new AnsiRandom();
    rnd.setSeed(s);
    gen = KeyPairGenerator.getInstance(algorithm);
    gen.initialize(size, rnd);
    return gen.generateKeyPair();
  }

  private boolean isSingleLogin() {
    // Credential types 3 and 4 are single-login credentials; such profiles cannot be key-updated
    // or written.
    if (getCredentialType() == 3 || getCredentialType() == 4) {
      return true;
    }
    return false;
  }

  private int getCredentialType() {
    return ((Integer) credentialData.elementAt(0)).intValue();
  }

  private void addKeyToHistory(X509Certificate pubCert, PrivateKey privKey) throws InvalidKeyException {
    // Prepends the key and its certificate's history name, so the newest entry sits at index 0.
    // Example: keys [K1, K2] with count 2 become [S, K1, K2] with count 3; both arrays grow
    // together so their indices stay aligned.
    X509CertificateWrapper wrapper = new X509CertificateWrapper(pubCert);
    String newCert = wrapper.getHistoryName();
    PrivateKey[] newDecryptionKeys = new PrivateKey[decryptionKeys.length + 1];
    System.arraycopy(decryptionKeys, 0, newDecryptionKeys, 1, decryptionKeys.length);
    newDecryptionKeys[0] = privKey;
    decryptionKeys = newDecryptionKeys;
    String[] newDecryptionHistory = new String[decryptionHistory.length + 1];
    System.arraycopy(decryptionHistory, 0, newDecryptionHistory, 1, decryptionHistory.length);
    newDecryptionHistory[0] = newCert;
    decryptionHistory = newDecryptionHistory;
    privateKeyCount++;
  }

  private void replaceKeyInHistory(X509Certificate oldCert, PrivateKey newPrivate, X509Certificate newCert)
      throws InvalidKeyException {
    X509CertificateWrapper oldWrapper = new X509CertificateWrapper(oldCert);
    String oldCertString = oldWrapper.getHistoryName();
    X509CertificateWrapper newWrapper;
    // Every entry among the first privateKeyCount whose history name equals the old certificate's
    // gets both its name and its key replaced; when none match the history is unchanged and the
    // count never changes.
    for (int i = 0; i < privateKeyCount; i++) {
      String current = decryptionHistory[i];
      if (oldCertString.equals(current)) {
        newWrapper = new X509CertificateWrapper(newCert);
        decryptionHistory[i] = newWrapper.getHistoryName();
        decryptionKeys[i] = newPrivate;
      }
    }
  }

  private byte[] stripDerHeader(byte[] encodedBytes) {
    int index = 0;
    while (ByteArray.toInt(encodedBytes[index]) > 127) {
      index++;
    }
    index++;
    if (ByteArray.toInt(encodedBytes[index]) > 127) {
      index += ByteArray.toInt(encodedBytes[index]) - 128;
    }
    index++;
    byte[] returnBytes = new byte[encodedBytes.length - index];
    System.arraycopy(encodedBytes, index, returnBytes, 0, encodedBytes.length - index);
    return returnBytes;
  }

  private byte[] getSubjectKeyIdentifier(X509Certificate cert) {
    return (stripDerHeader(cert.getExtensionValue("2.5.29.14")));
  }

  private void trimPasswordHistory(int trimLength) {
    // Drops the oldest trimLength hashes. Example: 5 hashes trimmed by 3 leave the newest 2.
    // changePassword only passes values from 1 up to the current length.
    int newHistLength = passwordHistory.length - trimLength;
    ByteArray[] trimmedHistory = new ByteArray[newHistLength];
    for (int i = 0; i < newHistLength; i++) {
      trimmedHistory[i] = passwordHistory[i + trimLength];
    }
    passwordHistory = trimmedHistory;
  }

  private void recordPasswordHistory(SecureStringBuffer newPassword) throws UserFatalException {
    int i;
    ExtendedHasher hasher = new ExtendedHasher();
    try {
      // The password bytes are taken as ISO-8859-1, trying two spellings of the charset name
      // before falling back to the platform default, the same mapping encryptPassword and
      // decryptPassword use.
      hasher.setInput(newPassword.toString().getBytes("iso_8859-1"));
    } catch (UnsupportedEncodingException e) {
      try {
        hasher.setInput(newPassword.toString().getBytes("iso8859-1"));
      } catch (UnsupportedEncodingException u) {
        hasher.setInput(newPassword.toString().getBytes());
      }
    }
    ByteArray[] temp = passwordHistory;
    int length = passwordHistory.length;
    passwordHistory = new ByteArray[length + 1];
    for (i = 0; i < length; i++) {
      passwordHistory[i] = temp[i];
    }
    // The new hash goes at the end, keeping oldest-first order, and the change time is stored in
    // whole seconds.
    passwordHistory[length] = new ByteArray(hasher.getOutput(20, 2));
    passwordChangeTime = (int) (System.currentTimeMillis() / 1000);
  }

  private final void wipeBytes(byte[] buffer) {
    if (buffer == null)
      return;
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = (byte) 0;
    }
    buffer = null;
  }

  /**
   * Returns wether this user is loged on or not.
   */
  public boolean isLoggedOn() {
    return loggedOn;
  }

  private ClientSettings initClientSettings(boolean fresh) throws com.solrator.toolkit.exceptions.CertificationRootException {
    // fresh clears the user's shared settings first; otherwise settings that are already
    // initialized are reused and this profile's certificates are not consulted. loadProfile calls
    // this only after the CA, verification and root certificates are loaded.
    ClientSettings settings = user.getClientSettings();
    if (fresh) {
      settings.clear();
    }
    if (settings.initialized()) {
      return settings;
    }
    settings.init(new ClientSettings(user, caCertificate, verificationCertificate, rootCertificate));
    return settings;
  }

  /**
   * Get Decryption Certificate Issuers
   * 
   * @return the issuers of the certificates in the decryption key history
   * @throws Base64Exception
   * @throws CodingException
   * @throws java.io.UnsupportedEncodingException
   */
  public Name[] getDecryptionIssuers() throws Base64Exception, CodingException, UnsupportedEncodingException {
    // For each history entry the base64 text before the first comma is decoded into the issuer
    // Name; indices pair one to one with getDecryptionSerialNumbers.
    Name[] decryptionIssuers = new Name[decryptionHistory.length];
    for (int i = 0; i < decryptionHistory.length; i++) {
      String current = decryptionHistory[i];
      byte[] pemBytes = Util.decodeByteArray(current.substring(0, current.indexOf(",")));
      decryptionIssuers[i] = new Name(pemBytes);
    }
    return decryptionIssuers;
  }

  /**
   * Returns the serial numbers corresponding to the "DecryptionIssuers"
   * 
   * @return the serial numbers from the decryption key history
   */
  public String[] getDecryptionSerialNumbers() {
    String[] decryptionSerialNumbers = new String[decryptionHistory.length];
    for (int i = 0; i < decryptionHistory.length; i++) {
      String current = decryptionHistory[i];
      // Everything after the first comma is the serial, in the text form findDecryptionKey
      // compares.
      decryptionSerialNumbers[i] = current.substring(current.indexOf(",") + 1);
    }
    return decryptionSerialNumbers;
  }

  private PrivateKey findDecryptionKey(Name decryptionCertIssuer, String decryptionCertSerial)
      throws NoSuchAlgorithmException, InvalidKeyException, CodingException {
    PrivateKey key = null;
    String sDecryptionCertIssuer = null;
    // Rebuilds the history name format from the issuer: its DER encoding, base64-encoded as
    // ISO-8859-1 text and passed through PEMString, then a comma and the serial. The match is
    // exact string equality, so a serial written in another form finds nothing and null is
    // returned.
    byte[] tbs = ((new ASN1(decryptionCertIssuer.toASN1Object()).toByteArray()));
    try {
      sDecryptionCertIssuer = new String(Util.Base64Encode(tbs), "iso_8859-1");
    } catch (UnsupportedEncodingException essl) {
      try {
        sDecryptionCertIssuer = new String(Util.Base64Encode(tbs), "iso8859-1");
      } catch (UnsupportedEncodingException essl2) {
        sDecryptionCertIssuer = new String(Util.Base64Encode(tbs));
      }
    }
    PEMString p = new PEMString(sDecryptionCertIssuer);
    String theCert = p.getPemString();
    theCert += "," + decryptionCertSerial;
    // Only the first privateKeyCount entries are searched, and the first match wins.
    for (int i = 0; i < privateKeyCount; i++) {
      String current = decryptionHistory[i];
      if (theCert.equals(current)) {
        key = decryptionKeys[i];
        break;
      }
    }
    return key;
  }

  private PrivateKey findEncryptionKey() throws NoSuchAlgorithmException, InvalidKeyException {
    Name name = null;
    try {
      // The issuer is cast to the library Name type; any failure here or in the lookup becomes
      // InvalidKeyException. The result is null when the encryption certificate has no entry in
      // the history.
      name = (Name) encryptionCertificate.getIssuerDN();
      return findDecryptionKey(name, encryptionCertificate.getSerialNumber().toString());
    } catch (Exception e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  public void unblockELILogout() {
    // Clearing the block runs a logout that was requested while the block was set.
    if (!loggedOn) {
      return;
    }
    eliLogoutBlocked = false;
    if (logoutPending) {
      logout();
    }
  }

  public void blockELILogout() {
    if (!loggedOn) {
      return;
    }
    eliLogoutBlocked = true;
  }

  void logoutIfNotBlocked() {
    if (!loggedOn) {
      return;
    }
    // While blocked, the request is only recorded; unblockELILogout performs it later.
    if (eliLogoutBlocked) {
      logoutPending = true;
      return;
    }
    logout();
  }

  // WARNING - Returned object will be destroyed at logout
  /**
   * Returns the decryption key for the given certificate issuer and serial
   * number.
   * 
   * @param issuer
   * @param serial
   * @return null if no key or if user is not logged on.
   * @throws UserBadPasswordException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   * @throws CodingException
   */
  public PrivateKey getDecryptionKey(Name issuer, String serial) throws UserBadPasswordException,
      NoSuchAlgorithmException, InvalidKeyException, CodingException {
    if (!loggedOn) {
      return null;
    }
    if (passwordChangeRequired) {
      throw new UserBadPasswordException("The password is not valid according to the password "
          + "rule, change the password first with the method changePassword() before "
          + "calling this function");
    }
    PrivateKey priv = null;
    priv = findDecryptionKey(issuer, serial);
    // An unknown issuer and serial give null rather than an exception.
    if (priv == null) {
      return null;
    }
    // A key of the type ConfinedKey accepts is handed out wrapped in one, a TokenPrivateKey is
    // returned directly, and any other type is rejected; every stored key must be the toolkit
    // provider's PrivateKey or the cast fails.
    if (((com.solrator.toolkit.security.provider.PrivateKey) priv).getType().equals("EntrustPrivateKey")) {
      return (new ConfinedKey((EntrustPrivateKey) priv));
    } else {
      if (((com.solrator.toolkit.security.provider.PrivateKey) priv).getType().equals("TokenPrivateKey")) {
        return priv;
      } else {
        throw new InvalidKeyException("Decryption key of unspecified type!");
      }
    }
  }

  // WARNING - Returned object will be destroyed at logout
  /**
   * Returns the decryption key corresponding to the encryption certificate.
   * 
   * @return null if no key or if user is not logged on.
   * @throws UserBadPasswordException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   */
  public PrivateKey getDecryptionKey() throws UserBadPasswordException, NoSuchAlgorithmException, InvalidKeyException {
    if (!loggedOn) {
      return null;
    }
    if (passwordChangeRequired) {
      throw new UserBadPasswordException("The password is not valid according to the password "
          + "rule, change the password first with the method changePassword() before "
          + "calling this function");
    }
    Name name = null;
    try {
      // Looks the key up by the encryption certificate's issuer and serial through the
      // two-argument overload, so the result is wrapped the same way; every exception on that path
      // is reported as InvalidKeyException.
      name = (Name) encryptionCertificate.getIssuerDN();
      return getDecryptionKey(name, encryptionCertificate.getSerialNumber().toString());
    } catch (Exception e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  /**
   * Returns all decryption keys
   * 
   * @return The decryption keys. null if user is not logged on or if there are
   *         no decryption keys.
   *         <p>
   *         WARNING - Returned objects will be destroyed at logout
   * @throws UserBadPasswordException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   */

  public PrivateKey[] getDecryptionKeys() throws UserBadPasswordException, NoSuchAlgorithmException,
      InvalidKeyException {
    if (!loggedOn) {
      return null;
    }
    if (passwordChangeRequired) {
      throw new UserBadPasswordException("The password is not valid according to the password "
          + "rule, change the password first with the method changePassword() before "
          + "calling this function");
    }
    if (decryptionKeys == null) {
      return null;
    }
    // Builds a new array in the same order as decryptionKeys, wrapping or passing each key by its
    // type; a single key of unknown type fails the whole call.
    PrivateKey[] myKeys = new PrivateKey[decryptionKeys.length];
    for (int i = 0; i < decryptionKeys.length; i++) {
      if (((com.solrator.toolkit.security.provider.PrivateKey) decryptionKeys[i]).getType().equals(
          "EntrustPrivateKey")) {
        myKeys[i] = new ConfinedKey((EntrustPrivateKey) decryptionKeys[i]);
      } else {
        if (((com.solrator.toolkit.security.provider.PrivateKey) decryptionKeys[i]).getType().equals(
            "TokenPrivateKey")) {
          myKeys[i] = decryptionKeys[i];
        } else {
          throw new InvalidKeyException("Key of unspecified type!");
        }
      }
    }
    return myKeys;
  }

  // WARNING - Returned object will be destroyed at logout()
  /**
   * Returns the signing key.
   * 
   * @return null if user is not logged on.
   * @throws UserBadPasswordException
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   */
  public PrivateKey getSigningKey() throws UserBadPasswordException, InvalidKeyException, NoSuchAlgorithmException {
    if (!loggedOn) {
      return null;
    }
    if (passwordChangeRequired) {
      throw new UserBadPasswordException("The password is not valid according to the password "
          + "rule, change the password first with the method changePassword() before "
          + "calling this function");
    }
    PrivateKey key = null;
    // Same wrapping rule as for decryption keys, except that a signing key of any other type
    // yields null instead of an exception.
    if (((com.solrator.toolkit.security.provider.PrivateKey) signingKey).getType().equals("EntrustPrivateKey")) {
      key = (new ConfinedKey((EntrustPrivateKey) signingKey));
    } else if (((com.solrator.toolkit.security.provider.PrivateKey) signingKey).getType().equals("TokenPrivateKey")) {
      key = signingKey;
    }
    return key;
  }

  /**
   * Returns the current encryption certificate.
   * 
   * @return null if user is not logged on.
   * @throws UserBadPasswordException
   */
  public X509Certificate getEncryptionCertificate() throws UserBadPasswordException {
    if (!loggedOn) {
      return null;
    }
    if (passwordChangeRequired) {
      throw new UserBadPasswordException("The password is not valid according to the password "
          + "rule, change the password first with the method changePassword() before "
          + "calling this function");
    }
    return (encryptionCertificate);
  }

  /**
   * Returns the current verification certificate.
   * 
   * @return null if user is not logged on.
   * @throws UserBadPasswordException
   */
  public X509Certificate getVerificationCertificate() throws UserBadPasswordException {
    if (!loggedOn) {
      return null;
    }
    if (passwordChangeRequired) {
      throw new UserBadPasswordException("The password is not valid according to the password "
          + "rule, change the password first with the method changePassword() before "
          + "calling this function");
    }
    return (verificationCertificate);
  }

  /**
   * Returns the root certificate. Will return null if user is not using a root
   * certificate, or if user is not logged on.
   * 
   * @return The root certificate.
   */
  public X509Certificate getRootCertificate() {
    if (!loggedOn) {
      return null;
    }
    return (rootCertificate);
  }

  /**
   * Returns the CA certificate.
   * 
   * @return null if user is not logged on.
   */
  public X509Certificate getCaCertificate() {
    if (!loggedOn) {
      return null;
    }
    return (caCertificate);
  }

  /**
   * Attempts to retreive userCertificate attribute of the new DN (encryption
   * certificate subject DN). Returns false if userCertificates can be found for
   * the DN or if no directory is set. Returns true if userCertificates can't be
   * found (this is also set in the status flags) or if the directory lookup
   * fails.
   */
  public boolean DNChangeRequired() {
    // Looks up the userCertificate attribute under the encryption certificate's subject DN. No
    // directory means no change is needed; an empty result sets 0x400 and requests a change; a
    // directory error also answers true but leaves the flag alone.
    LdapDirectory dir = user.getDirectory();
    if (dir == null) {
      return false;
    }
    Principal p = encryptionCertificate.getSubjectDN();
    try {
      byte[][] certBytes = dir.getAttr(p.toString(), "userCertificate");
      if (certBytes == null || certBytes.length == 0) {
        statusFlags |= 0x400;
        return true;
      }
    } catch (NamingException e) {
      return true;
    }
    return false;
  }

  /**
   * Runs an encryption update and then a signing update that must both move the user to a new
   * subject DN. The current decryption key is fetched first because the stored password must be
   * decrypted with it after the new keys replace the history. Each half opens a new manager
   * session and ends with writeComplete; every failure becomes UserFatalException, and the method
   * returns true or throws.
   */
  private synchronized boolean performDnChange() throws UserBadPasswordException, UserFatalException {
    KeyPair testPair = null;
    PrivateKey oldEncryptionCertKey = null;
    PKIX protocol = null;
    try {
      protocol = createPkixClient();
    } catch (Exception e) {
      throw new UserFatalException("Could not update encryption keys: " + e.getMessage());
    }
    // Current decryption key, used to re-encrypt the stored password
    try {
      oldEncryptionCertKey = findEncryptionKey();
    } catch (Exception e) {
      throw new UserFatalException("Could not update encryption keys!");
    }
    user.getManagerTransport().beginNewSession();
    try {
      protocol.updateEncryptionKeys(user.getManagerTransport(), user.getDirectory(), signingKey, verificationCertificate,
          decryptionKeys, encryptionCertificate, decryptionHistory, user.getClientSettings().getCaCertificate(),
          user.getCertVerifier());
    } catch (Exception lee) {
      throw new UserFatalException("Could not update encryption keys: " + lee.getMessage());
    }
    X509Certificate oldEncryptionCert = encryptionCertificate;
    encryptionCertificate = protocol.getEncryptionCertificate();
    Principal originalPrincipal = oldEncryptionCert.getSubjectDN();
    Principal newPrincipal = encryptionCertificate.getSubjectDN();
    // If the new encryption certificate kept the old DN, the old certificate is restored before
    // failing; the decryption keys and history have not been replaced yet at this point.
    if (originalPrincipal.equals(newPrincipal)) {
      encryptionCertificate = oldEncryptionCert;
      throw new UserFatalException("DN change was not performed.");
    }
    try {
      decryptionKeys = protocol.getDecryptionKeys();
    } catch (Exception lee) {
      throw new UserFatalException("Could not get decryption private keys!");
    }
    decryptionHistory = protocol.getCertificateHistory();
    privateKeyCount = protocol.getNumberOfPrivateKeys();
    try {
      // For token credentials the profile is written with the new history first, then keys and
      // history are reloaded from the token delegate and the count is taken from the reloaded
      // array.
      if (getCredentialType() == 2) {
        upgradeProfileType(protocol);
        writeProfile();
        CredentialWriter credWriter = this.user.getCredentialWriter();
        CredentialWriter2 token = credWriter.getDelegate();
        Object rc[] = token.loadKeysForRead(credentialData);
        decryptionKeys = (PrivateKey[]) rc[0];
        decryptionHistory = (String[]) rc[1];
        privateKeyCount = decryptionKeys.length;
      }
      protocol.writeComplete(user.getManagerTransport(), true);
    } catch (Exception lee) {
      throw new UserFatalException("Could not confirm success.");
    }
    // The new signing pair matches the current algorithm and size, as chosen by newSigningKeyPair.
    testPair = newSigningKeyPair();
    user.getManagerTransport().beginNewSession();
    try {
      // Unlike updateSigningKeysOnly, this passes the profile's stored CA certificate rather than
      // the one from client settings.
      protocol.updateSigningKeys(user.getManagerTransport(), user.getDirectory(), signingKey, verificationCertificate,
          caCertificate, testPair, user.getCertVerifier());
    } catch (Exception lee) {
      throw new UserFatalException("Could not update signing keys: " + lee.getMessage());
    }
    X509Certificate oldSignatureCert = verificationCertificate;
    try {
      signingKey = protocol.getSigningKey();
    } catch (Exception lee) {
      throw new UserFatalException("Could not get signing key!");
    }
    verificationCertificate = protocol.getVerificationCertificate();
    Principal principal = verificationCertificate.getSubjectDN();
    Principal encPrinc = encryptionCertificate.getSubjectDN();
    // Both new certificates must carry the same subject DN or the change fails.
    if (!principal.equals(encPrinc)) {
      throw new UserFatalException("Signing and Encryption Certificate DNs were not equal.");
    }
    try {
      // The old signing certificate's history entry is swapped for the new key and certificate, so
      // the history count stays the same.
      replaceKeyInHistory(oldSignatureCert, signingKey, verificationCertificate);
    } catch (Exception lee) {
      throw new UserFatalException("Could not get signing key!");
    }
    try {
      // The stored password moves from the old decryption key to the new encryption public key, so
      // checkPwd, which decrypts with the current encryption key, keeps working.
      reencryptPassword(oldEncryptionCertKey, encryptionCertificate.getPublicKey());
      upgradeProfileType(protocol);
    } catch (Exception lee) {
      throw new UserFatalException("Failed to update the encryption key: " + lee.toString());
    }
    // subjectDn is taken from the new certificate so writeProfile stores the new name.
    subjectDn = encryptionCertificate.getSubjectDN().toString();
    writeProfile();
    try {
      protocol.writeComplete(user.getManagerTransport(), true);
      // After confirmation, a token credential refreshes its signing key, decryption keys and
      // history from the delegate for the new verification certificate.
      if (getCredentialType() == 2) {
        CredentialWriter credWriter = this.user.getCredentialWriter();
        CredentialWriter2 token = credWriter.getDelegate();
        Object rc[] = token.prepareSigningKey(credentialData, verificationCertificate);
        signingKey = (PrivateKey) rc[0];
        decryptionKeys = (PrivateKey[]) rc[1];
        decryptionHistory = (String[]) rc[2];
      }
    } catch (Exception lee) {
      throw new UserFatalException("Could not write update confirmation to the PKI: " + lee.getMessage());
    }
    return true;
  }

  /**
   * Update DN
   * 
   * @return true if success
   * @throws UserBadPasswordException
   * @throws UserFatalException
   */
  public synchronized boolean DNChange() throws UserBadPasswordException, UserFatalException {
    // Returns false when logged out; every other unmet precondition throws.
    if (!checkUpdatePreconditions()) {
      return false;
    }
    // Profiles read through a single-login reader are not DN-changed.
    if (user.getCredentialReader().getType().equals("SingleLoginReader")) {
      return false;
    }
    if (performDnChange()) {
      // Success sets 0x200 and clears the 0x400 request bit; the XOR only runs when the bit is
      // set, so it always clears it.
      statusFlags |= 0x200;
      if ((statusFlags & 0x400) != 0) {
        statusFlags ^= 0x400;
      }
      try {
        // The CA and root certificates are refreshed from client settings and written; a
        // CertificateException here is ignored and the DN change still counts as done.
        caCertificate = user.getClientSettings().getCaCertificate();
        rootCertificate = user.getClientSettings().getRootCaCertificate();
        writeProfile();
      } catch (CertificateException ce) {
      } // ignore cert exception
    } else {
      statusFlags |= 0x400;
      return false;
    }
    return true;
  }

  /**
   * Is an encryption key update required?
   * 
   * @return true if required
   * @throws UserBadPasswordException
   */
  public boolean encryptionKeyUpdateRequired() throws UserBadPasswordException {
    if (passwordChangeRequired) {
      throw new UserBadPasswordException("The password is not valid according to the password "
          + "rule, change the password first with the method changePassword() before "
          + "calling this function");
    }
    long difference;
    long half_difference;
    long hundredDays = 100L * 24 * 60 * 60 * 1000;
    ZuluTime checkTime;
    Date notBefore;
    Date notAfter;
    double factor = 0.50;
    // The renewal window is half the certificate lifetime, capped at 100 days, ending at notAfter.
    // Example: a 365-day certificate gives 182.5 days, capped to 100, so an update is required
    // once now is less than 100 days before expiry; a 60-day certificate gives a 30-day window.
    difference = this.encryptionCertificate.getNotAfter().getTime() - this.encryptionCertificate.getNotBefore().getTime();
    half_difference = (long) (factor * (new Date(difference).getTime()));
    if (half_difference > hundredDays) {
      half_difference = hundredDays;
    }
    // Despite their names, notBefore holds the certificate's expiry and notAfter the start of the
    // renewal window.
    notBefore = this.encryptionCertificate.getNotAfter();
    notAfter = new Date(notBefore.getTime() - half_difference);
    checkTime = new ZuluTime(new Date());
    // Inside the window, status bit 0x80 is set as well.
    if (notAfter.getTime() < checkTime.getTime()) {
      this.statusFlags |= 0x80;
      return true;
    }
    return false;
  }

  /**
   * Is a signing key update required?
   * 
   * @return true if required
   * @throws UserBadPasswordException
   */
  public boolean signingKeyUpdateRequired() throws UserBadPasswordException {
    if (passwordChangeRequired) {
      throw new UserBadPasswordException("The password is not valid according to the password "
          + "rule, change the password first with the method changePassword() before " + "calling this function");
    }
    long difference;
    long half_difference;
    long hundredDays = 100L * 24 * 60 * 60 * 1000;
    ZuluTime checkTime;
    Date notBefore;
    Date notAfter = null;
    double factor = 0.50;
    PrivateKeyUsagePeriod pkup = null;
    try {
      // An extension that is absent or cannot be read leaves pkup null.
      pkup = (PrivateKeyUsagePeriod) verificationCertificate.getExtension(new PrivateKeyUsagePeriod().getObjectID());
    } catch (Exception e) {
    }
    // Without a private key usage period the certificate's notAfter is used.
    if (pkup == null) {
      notAfter = verificationCertificate.getNotAfter();
    } else {
      notAfter = pkup.getNotAfter();
    }
    // The lifetime runs from the certificate's notBefore to the chosen end, so a shorter key usage
    // period narrows the window. Example: a two-year certificate with a one-year key period gives
    // half of 365 days, capped at 100, so renewal starts 100 days before the key period ends.
    difference = notAfter.getTime() - verificationCertificate.getNotBefore().getTime();
    half_difference = (long) (factor * (new Date(difference).getTime()));
    if (half_difference > hundredDays) {
      half_difference = hundredDays;
    }
    // notAfter now becomes the start of the window; inside it status bit 0x40 is set.
    notAfter.setTime(notAfter.getTime() - half_difference);
    checkTime = new ZuluTime(new Date());
    if (notAfter.getTime() < checkTime.getTime()) {
      this.statusFlags |= 0x40;
      return true;
    }
    return false;
  }

  /**
   * Is a signing or encryption key update required?
   * 
   * @return true if required
   * @throws UserBadPasswordException
   */
  public boolean keyUpdateRequired() throws UserBadPasswordException {
    // Only the four known profile types are considered. The check short-circuits: when the signing
    // key needs an update, encryptionKeyUpdateRequired is not called, so bit 0x80 is not set in
    // that call.
    if (!profileType.equals("PKIX") && !profileType.equals("PKIX_2") && !profileType.equals("")
        && !profileType.equals("Entrust/Manager")) {
      return false;
    }
    return (signingKeyUpdateRequired() || encryptionKeyUpdateRequired());
  }

  private void removeLastPrivateKey() {
    PrivateKey[] newDecryptionKeys = new PrivateKey[(privateKeyCount - 1)];
    String[] newDecryptionHistory = new String[(privateKeyCount - 1)];
    int j = 0;
    for (int i = 0; i < privateKeyCount; i++) {
      if (i == (this.privateKeyCount - 1) - 1) {
        continue;
      }
      newDecryptionKeys[j] = decryptionKeys[i];
      newDecryptionHistory[j] = decryptionHistory[i];
      j++;
    }
    decryptionKeys = newDecryptionKeys;
    decryptionHistory = newDecryptionHistory;
    privateKeyCount--;
  }

  /**
   * Replaces the encryption key pair through the PKIX client: gets the current decryption key for
   * the stored password, opens a new manager session, sends the full history, adopts the returned
   * certificate, keys, history and count, re-encrypts the password, writes the profile and
   * confirms. Returns true or throws UserFatalException.
   */
  private synchronized boolean updateEncryptionKeysOnly() throws UserFatalException {
    PKIX protocol = null;
    try {
      protocol = createPkixClient();
    } catch (Exception e) {
      throw new UserFatalException("Could not update encryption keys: " + e.getMessage());
    }
    // Current decryption key, used to re-encrypt the stored password
    PrivateKey oldEncryptionCertKey;
    try {
      oldEncryptionCertKey = findEncryptionKey();
    } catch (Exception e) {
      throw new UserFatalException("Could not update encryption keys!");
    }
    user.getManagerTransport().beginNewSession();
    try {
      protocol.updateEncryptionKeys(user.getManagerTransport(), user.getDirectory(), signingKey,
          this.verificationCertificate, this.decryptionKeys, this.encryptionCertificate, this.decryptionHistory, user
              .getClientSettings().getCaCertificate(), user.getCertVerifier());
    } catch (Exception lee) {
      throw new UserFatalException("Could not update encryption keys: " + lee.getMessage());
    }
    this.encryptionCertificate = protocol.getEncryptionCertificate();
    // Preserve final products in our class
    try {
      decryptionKeys = protocol.getDecryptionKeys();
    } catch (Exception lee) {
      throw new UserFatalException("Could not get decryption private keys!");
    }
    decryptionHistory = protocol.getCertificateHistory();
    // The client's history replaces ours as a whole, so privateKeyCount comes from the client too
    // and matches the new arrays.
    privateKeyCount = protocol.getNumberOfPrivateKeys();
    try {
      reencryptPassword(oldEncryptionCertKey, encryptionCertificate.getPublicKey());
      upgradeProfileType(protocol);
    } catch (Exception lee) {
      throw new UserFatalException("Failed to update the encryption key: " + lee.toString());
    }
    writeProfile();
    try {
      // Token credentials reload decryption keys and history from the token delegate after the
      // profile is written.
      if (getCredentialType() == 2) {
        CredentialWriter2 token = user.getCredentialWriter().getDelegate();
        Object[] results = token.loadKeysForRead(credentialData);
        decryptionKeys = (PrivateKey[]) results[0];
        decryptionHistory = (String[]) results[1];
      }
      // writeComplete confirms to the manager only after the profile has been written locally.
      protocol.writeComplete(user.getManagerTransport(), true);
    } catch (Exception lee) {
      throw new UserFatalException("Could not complete key update: " + lee.getMessage());
    }
    return true;
  }

  /**
   * Updates the encryption keys.
   * 
   * @throws UserFatalException
   *           if there is an error when updating the key.
   * @return True if the keys were updated, or False otherwise.
   */
  public synchronized boolean updateEncryptionKeys() throws UserBadPasswordException, UserFatalException {
    if (!checkUpdatePreconditions()) {
      return false;
    }
    try {
      // Success sets 0x8 and clears 0x80; a failure sets 0x80 and is rethrown as a new
      // UserFatalException.
      if (updateEncryptionKeysOnly()) {
        statusFlags |= 8;
        if ((statusFlags & 0x80) != 0) {
          statusFlags ^= 0x80;
        }
      }
    } catch (UserFatalException e) {
      statusFlags |= 0x80;
      throw new UserFatalException(e.toString());
    }
    try {
      // When the CA key has changed and the verification certificate was not issued under the
      // updated key, the signing key is renewed too; that failure sets 0x40 and returns false even
      // though the encryption update already succeeded.
      if (isVerificationCertStale()) {
        if (updateSigningKeysOnly()) {
          statusFlags |= 0x10;
          if ((statusFlags & 0x40) != 0) {
            statusFlags ^= 0x40;
          }
        }
      }
    } catch (UserFatalException lee) {
      statusFlags |= 0x40;
      return false;
    } catch (CertificateException ce) {
      throw new UserFatalException("Cannot determine verification certificate status");
    }
    try {
      // The CA and root certificates are refreshed and persisted; a CertificateException here is
      // ignored.
      caCertificate = user.getClientSettings().getCaCertificate();
      rootCertificate = user.getClientSettings().getRootCaCertificate();
      writeProfile();
    } catch (CertificateException ce) {
    } // ignore cert exception
    return true;
  }

  /**
   * A new signing key pair like the current one: from the token for a type 2 credential, else
   * (or when the token cannot) in software.
   */
  private KeyPair newSigningKeyPair() throws UserFatalException {
    KeyPair testPair = null;
    boolean useSigningKeyGenerator = true;
    // A token credential first asks the delegate to generate the pair on the token; any exception
    // there falls back to generation in software.
    if (getCredentialType() == 2) {
      try {
        CredentialWriter2 token = user.getCredentialWriter().getDelegate();
        testPair = token.generateSigningKeyPair(credentialData, verificationCertificate);
      } catch (Exception lee) {
        useSigningKeyGenerator = false;
      }
    }
    if (getCredentialType() != 2 || !useSigningKeyGenerator) {
      try {
        if (signingKey.getAlgorithm().compareTo("DSA") == 0) {
          // DSA keeps a 512 or 1024-bit prime size from the current certificate and uses 1024 for
          // any other size.
          int size = ((DSAPublicKey) verificationCertificate.getPublicKey()).getParams().getP().bitLength();
          if (size != 512 && size != 1024) {
            size = 1024;
          }
          testPair = generateSizedKeyPair(size, "DSA");
        } else if (signingKey.getAlgorithm().compareTo("RSA") == 0) {
          // RSA keeps a 512, 1024 or 2048-bit modulus size and uses 1024 otherwise. Example: a
          // 3072-bit certificate key gets a 1024-bit replacement.
          int size = ((RSAPublicKey) verificationCertificate.getPublicKey()).getModulus().bitLength();
          if (size != 512 && size != 1024 && size != 2048) {
            size = 1024;
          }
          testPair = generateSizedKeyPair(size, "RSA");
        } else if (signingKey.getAlgorithm().compareTo("ECDSA") == 0) {
          // These casts assume the certificate's public key matches the signing key's algorithm.
          ECDSAPublicKey ecPublicKey = (ECDSAPublicKey) verificationCertificate.getPublicKey();
          ECParameters ecParams = null;
          try {
            ecParams = ecPublicKey.getECParameters();
          } catch (CodingException e) {
            throw new UserFatalException("Fatal internal error. Can't grab ECParameters from the ECDSA public key !.");
          }
          // When the public key carries no explicit parameters, a fixed named curve from
          // NamedCurveFactory is used.
          if (ecParams == null) {
            ecParams = NamedCurveFactory.getInstance(0xC0);
          }
          testPair = generateEcKeyPair(ecParams, "ECDSA");
        } else {
          throw new UserFatalException("Current signing certificate is of an unknown type.");
        }
      } catch (NoSuchAlgorithmException lee) {
        throw new UserFatalException("Could not update signing keys: " + lee.getMessage());
      }
    }
    return testPair;
  }

  /**
   * Renews the signing pair: new key pair, new manager session, update against the CA certificate
   * from client settings, adopt the new key and certificate, swap them into the old certificate's
   * history entry, write and confirm, then let a token credential refresh its keys. Returns true
   * or throws.
   */
  private synchronized boolean updateSigningKeysOnly() throws UserFatalException {
    PKIX protocol = null;
    try {
      protocol = createPkixClient();
    } catch (Exception e) {
      throw new UserFatalException("Could not update signing keys: " + e.getMessage());
    }
    KeyPair testPair = newSigningKeyPair();
    user.getManagerTransport().beginNewSession();
    try {
      protocol.updateSigningKeys(user.getManagerTransport(), user.getDirectory(), signingKey, verificationCertificate,
          user.getClientSettings().getCaCertificate(), testPair, user.getCertVerifier());
    } catch (Exception lee) {
      throw new UserFatalException("Could not update signing keys: " + lee.getMessage());
    }
    X509Certificate oldVerificationCert = verificationCertificate;
    try {
      signingKey = protocol.getSigningKey();
    } catch (Exception lee) {
      throw new UserFatalException("Could not get signing key!");
    }
    verificationCertificate = protocol.getVerificationCertificate();
    try {
      replaceKeyInHistory(oldVerificationCert, signingKey, verificationCertificate);
      upgradeProfileType(protocol);
    } catch (Exception lee) {
      throw new UserFatalException("Could not get signing key: " + lee.toString());
    }
    writeProfile();
    try {
      protocol.writeComplete(user.getManagerTransport(), true);
      if (getCredentialType() == 2) {
        CredentialWriter credWriter = this.user.getCredentialWriter();
        CredentialWriter2 token = credWriter.getDelegate();
        Object rc[] = token.prepareSigningKey(credentialData, verificationCertificate);
        signingKey = (PrivateKey) rc[0];
        decryptionKeys = (PrivateKey[]) rc[1];
        decryptionHistory = (String[]) rc[2];
      }
    } catch (Exception lee) {
      throw new UserFatalException("Could not complete key update: " + lee.getMessage());
    }
    return true;
  }

  /**
   * Updates the signing keys.
   * 
   * @throws UserFatalException
   *           if there is an error when updating the key.
   * @return True if the keys were updated, or False otherwise.
   */
  public synchronized boolean updateSigningKeys() throws UserBadPasswordException, UserFatalException {
    if (!checkUpdatePreconditions()) {
      return false;
    }
    try {
      // An encryption update runs first only when the CA key has changed and the encryption
      // certificate was not issued under it; its failure sets 0x80 and returns false before any
      // signing update.
      if (isEncryptionCertStale()) {
        if (updateEncryptionKeysOnly()) {
          statusFlags |= 8;
        }
      }
    } catch (UserFatalException lee) {
      statusFlags |= 0x80;
      return false;
    } catch (CertificateException ce) {
      throw new UserFatalException("Cannot determine encryption certificate status");
    }
    try {
      // Success sets 0x10 and clears 0x40; failure sets 0x40 and returns false.
      if (updateSigningKeysOnly()) {
        statusFlags |= 0x10;
        if ((statusFlags & 0x40) != 0) {
          statusFlags ^= 0x40;
        }
      }
    } catch (UserFatalException lee) {
      statusFlags |= 0x40;
      return false;
    }
    try {
      caCertificate = user.getClientSettings().getCaCertificate();
      rootCertificate = user.getClientSettings().getRootCaCertificate();
      writeProfile();
    } catch (CertificateException ce) {
    } // ignore cert exception
    return true;
  }

  /**
   * Returns false only when logged out; every other unmet condition throws. The last step
   * refreshes the client settings and the user's policy certificates before any update, and a
   * CertificateException there blocks the update.
   */
  private synchronized boolean checkUpdatePreconditions() throws UserBadPasswordException, UserFatalException {
    if (!loggedOn) {
      return false;
    }
    if (passwordChangeRequired) {
      throw new UserBadPasswordException("The password is not valid according to the password "
          + "rule, change the password first with the method changePassword() before "
          + "calling this function");
    }
    if (user.getManagerTransport() == null) {
      throw new UserFatalException("Cannot perform update while no ManagerTransport set in user!");
    }
    if (!user.isOnline()) {
      throw new UserFatalException("Cannot perform update while offline, directory must be set!");
    }
    if (user.getCredentialWriter() == null) {
      throw new UserFatalException("Cannot perform update while no CredentialWriter set in user!");
    }
    if (user.getCredentialWriter() instanceof StreamProfileWriter) {
      throw new UserFatalException("Cannot perform update using a StreamProfileWriter.  Use a "
          + "FilenameProfileWriter instead.");
    }
    if (!user.getCredentialWriter().writePossible()) {
      throw new UserFatalException("Cannot perform update because cannot write to the " + "CredentialWriter set in user!");
    }
    if (isSingleLogin()) {
      throw new UserFatalException("It's not allowed to do key update when using Single Login!");
    }
    try {
      user.getClientSettings().getFresh(user, caCertificate, verificationCertificate, rootCertificate);
      user.setPolicyCertificate(user.getClientSettings().getCertificates());
    } catch (CertificateException ce) {
      throw new UserFatalException("Cannot perform a key update without a valid policy " + "certificate");
    }
    return true;
  }

  private synchronized void reencryptPassword(PrivateKey oldEncPrivate, PublicKey newEncPublic) throws UserFatalException,
      NoSuchAlgorithmException {
    byte[] newEncryptedPassword;
    // Decrypts element 1 of credentialData with the old key and encrypts it with the new public
    // key; the element is replaced only when both steps succeed. NoSuchAlgorithmException keeps
    // its type, any other failure becomes UserFatalException.
    byte[] oldEncryptedPassword = (byte[]) credentialData.elementAt(1);
    try {
      SecureStringBuffer plainPassword = decryptPassword(oldEncryptedPassword, oldEncPrivate);
      newEncryptedPassword = encryptPassword(plainPassword, newEncPublic);
    } catch (Exception e) {
      if (e instanceof NoSuchAlgorithmException) {
        throw new NoSuchAlgorithmException(e.getMessage());
      }
      throw new UserFatalException("Could not encrypt password with new encryption key!");
    }
    credentialData.setElementAt(newEncryptedPassword, 1);
  }

  private synchronized SecureStringBuffer decryptPassword(byte[] theData, PrivateKey thePrivateKey)
      throws InvalidKeyException, GeneralSecurityException, NoSuchAlgorithmException {
    SecureStringBuffer passwordBuffer = null;
    // RSA with PKCS#1 padding; the plaintext bytes are mapped back to characters as ISO-8859-1,
    // the same mapping encryptPassword uses, so each character round-trips as one byte.
    Cipher cipher = Cipher.getInstance("RSA/2/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, thePrivateKey);
    try {
      passwordBuffer = new SecureStringBuffer(new StringBuffer(new String(cipher.doFinal(theData), "iso_8859-1")));
    } catch (UnsupportedEncodingException e) {
      try {
        passwordBuffer = new SecureStringBuffer(new StringBuffer(new String(cipher.doFinal(theData), "iso8859-1")));
      } catch (UnsupportedEncodingException ee) {
        passwordBuffer = new SecureStringBuffer(new StringBuffer(new String(cipher.doFinal(theData))));
      }
    }
    return (passwordBuffer);
  }

  private synchronized byte[] encryptPassword(SecureStringBuffer thePassword, PublicKey encryptionPublic)
      throws InvalidKeyException, GeneralSecurityException, NoSuchAlgorithmException {
    byte[] encryptedPassword = null;
    // The result is a single RSA block, so the encoded password must fit within the PKCS#1 limit
    // of the modulus length minus 11 bytes, or doFinal throws.
    Cipher cipher = Cipher.getInstance("RSA/2/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, encryptionPublic);
    try {
      encryptedPassword = cipher.doFinal(thePassword.getStringBuffer().toString().getBytes("iso_8859-1"));
    } catch (UnsupportedEncodingException e) {
      try {
        encryptedPassword = cipher.doFinal(thePassword.getStringBuffer().toString().getBytes("iso8859-1"));
      } catch (UnsupportedEncodingException ee) {
        encryptedPassword = cipher.doFinal(thePassword.getStringBuffer().toString().getBytes());
      }
    }
    return (encryptedPassword);
  }

  /**
   * Changes the user's password.
   * 
   * @param oldPass
   *          The password to replace.
   * @param newPass
   *          The password to use.
   * @throws UserBadPasswordException
   * @throws UserFatalException
   *           if loggedOn is false or if there is an error when changing
   *           password.
   */
  public synchronized void changePassword(SecureStringBuffer oldPass, SecureStringBuffer newPass)
      throws UserBadPasswordException, UserFatalException {
    byte[] encryptedPassword = null;
    // Checked before the single-login branch because that branch also needs the writer.
    if (user.getCredentialWriter() == null) {
      throw new UserFatalException("Cannot change password if no CredentialWriter is set in " + "user!");
    }
    // Single-login credentials change the PIN through the SingleLoginWriter delegate and return at
    // once: no rule check, no history update, no profile write and no wiping of the buffers.
    if (isSingleLogin()) {
      if (user.getCredentialWriter().getType().equals("SingleLoginWriter")) {
        CredentialWriter2 writer = user.getCredentialWriter().getDelegate();
        writer.changePin(credentialData, oldPass, newPass);
        passwordChangeRequired = false;
        return;
      } else {
        throw new UserFatalException("Wrong CredentialWriter used. For SingleLogin, "
            + "only SingleLoginWriter can be used!");
      }
    }
    try {
      if (!loggedOn) {
        throw new UserFatalException("Not logged on!");
      }
      if (!user.isOnline()) {
      }
      if (user.getCredentialWriter() == null) {
        throw new UserFatalException("Cannot change password if no CredentialWriter is set in " + "user!");
      }
      // Client settings are reused if already initialized; the new password is checked against the
      // rules and the stored hash history.
      ClientSettings cst = initClientSettings(false);
      try {
        cst.getPasswordRuleTester().validatePassword(newPass, passwordHistory);
      } catch (Exception e) {
        throw new UserFatalException("New password violates password rules: " + e.getMessage());
      }
      try {
        // The new password is encrypted before any state changes, so a failure here leaves the
        // profile untouched.
        encryptedPassword = encryptPassword(newPass, encryptionCertificate.getPublicKey());
      } catch (Exception e) {
        throw new UserFatalException("Failure by changing the Password: " + e.getMessage());
      }
      // For token credentials the PIN on the token is changed too, and only through a TokenWriter.
      if (getCredentialType() == 2) {
        if (user.getCredentialWriter().getType().equals("TokenWriter")) {
          CredentialWriter2 token = user.getCredentialWriter().getDelegate();
          token.changePin(credentialData, oldPass, newPass);
        } else {
          throw new UserFatalException("Wrong CredentialWriter used. For tokens, "
              + "only TokenWriter can be used!");
        }
      }
      // The history keeps reuse minus one old hashes before the new one is appended, so reuse
      // hashes remain. Example: reuse 3 with 5 stored hashes gives trimFirst = 5 - 3 + 1 = 3,
      // leaving 2, and the append brings it to 3. When reuse exceeds the stored count nothing is
      // trimmed.
      int reuse = user.getClientSettings().getPasswordRuleTester().getNotReuseLastPasswords();
      if (reuse > 0 && reuse <= passwordHistory.length) {
        int trimFirst = (passwordHistory.length - reuse) + 1;
        trimPasswordHistory(trimFirst);
      }
      recordPasswordHistory(newPass);
    } catch (Exception e) {
      newPass.wipe();
      oldPass.wipe();
      throw new UserFatalException("Could not change password: " + e.getMessage());
    }
    newPass.wipe();
    oldPass.wipe();
    // The encrypted password is stored and written only after every check passed;
    // doRequiredKeyUpdates runs after passwordChangeRequired is cleared because it returns early
    // while that flag is set.
    credentialData.setElementAt(encryptedPassword, 1);
    writeProfile();
    passwordChangeRequired = false;
    doRequiredKeyUpdates();
  }

  /**
   * Get the status flags. The status flags indicate the result of the logon, as
   * well as which keys were updated.
   * 
   * @return the status flags, or 0 if not logged on.
   */
  public int getStatus() {
    if (!loggedOn) {
      return 0;
    }
    return statusFlags;
  }

  // Clears the profile data
  /**
   * Logs out the user. loggedOn is set to false. All critical data are
   * destroyed. The signing key and the decryption keys are also destroyed.
   */
  public void logout() {
    int i;
    if (!loggedOn) {
      return;
    }
    // Single-login profiles honour the logout block here as well; other profiles log out even
    // while blocked.
    if (isSingleLogin() && eliLogoutBlocked) {
      logoutPending = true;
      return;
    }
    loggedOn = false;
    ((com.solrator.toolkit.security.provider.PrivateKey) signingKey).destroyCriticalData();
    signingKey = null;
    if (decryptionKeys != null) {
      for (i = 0; i < decryptionKeys.length; i++) {
        ((com.solrator.toolkit.security.provider.PrivateKey) decryptionKeys[i]).destroyCriticalData();
        decryptionKeys[i] = null;
      }
      decryptionKeys = null;
    }
    caCertificate = null;
    verificationCertificate = null;
    encryptionCertificate = null;
    for (i = 0; i < decryptionHistory.length; i++) {
      decryptionHistory[i] = null;
    }
    decryptionHistory = null;
    profileType = new String("");
    statusFlags = 0;
    privateKeyCount = 0;
    if (passwordHistory != null) {
      for (i = 0; i < passwordHistory.length; i++) {
        passwordHistory[i] = null;
      }
    }
    passwordHistory = null;
    passwordChangeTime = 0;
    if (profileOptions != null) {
      profileOptions.removeAllElements();
      profileOptions = null;
    }
    subjectDn = null;
    profileVersion = 0;
    passwordChangeRequired = false;
    // user is cleared too; loadProfile is only reached from the constructor, so logging on again
    // needs a new Profile.
    user = null;
    if (credentialData != null) {
      credentialData.removeAllElements();
      credentialData = null;
    }
  }

  // Saves the profile in its format
  /**
   * Writes this profile with the user's CredentialWriter
   * 
   * @throws UserFatalException
   */
  public void writeProfile() throws UserFatalException {
    // Refuses single-login profiles and writers that are missing or already used.
    if (isSingleLogin()) {
      throw new UserFatalException("It's not possible to write a profile when logged in " + "over Single Login!");
    }
    if (user.getCredentialWriter() == null) {
      throw new UserFatalException("No CredentialWriter set in user!");
    }
    if (!user.getCredentialWriter().writePossible()) {
      throw new UserFatalException("The credentials were already written to the "
          + "specified CredentialWriter. The credentials can't be written more times to "
          + "this credential writer!");
    }
    CredentialWriter credWriter = user.getCredentialWriter();
    CredentialWriter2 writer = credWriter.getDelegate();
    try {
      // beginWrite receives the credential data and the current decryption key for the encryption
      // certificate, then the delegate receives each part of the profile in this order before
      // commit; any exception becomes UserFatalException.
      writer.beginWrite(credentialData, findEncryptionKey());
      writer.setProfileVersion(profileVersion);
      writer.setCrc(profileVersion);
      writer.setOptions(profileOptions);
      writer.setAuxProfileName(subjectDn);
      writer.setKeyCount(privateKeyCount);
      writer.setDecryptionKeys(decryptionKeys, privateKeyCount);
      writer.setHistoryNames(decryptionHistory, privateKeyCount);
      writer.setUserCertificate(encryptionCertificate);
      writer.setSigningKey(signingKey);
      writer.setSigningCertificate(verificationCertificate);
      writer.setCaCertificate(caCertificate);
      // The root certificate is optional and passed only when present.
      if (rootCertificate != null) {
        writer.setRootCertificate(rootCertificate);
      }
      writer.setName(subjectDn);
      writer.setOptionsMac(profileOptions);
      writer.setPasswordHistory(passwordChangeTime, passwordHistory);
      writer.commit();
    } catch (Exception e) {
      throw new UserFatalException("Could not write credentials: " + e.getMessage());
    }
  }

  /**
   * Check the password against the given credential writer. The credential is
   * not written in this method.
   * 
   * @exception UserBadPasswordException
   * @param credWriter
   */
  public void checkPwd(CredentialWriter credWriter) throws UserBadPasswordException {
    // Recovers the stored password with the current encryption key and lets the given writer
    // verify it; any failure, including a decryption error, is reported as a bad password.
    byte[] encryptedPassword = (byte[]) credentialData.elementAt(1);
    try {
      SecureStringBuffer passwordBuffer = decryptPassword(encryptedPassword, findEncryptionKey());
      credWriter.checkPwd(user, passwordBuffer);
    } catch (Exception e) {
      throw new UserBadPasswordException("The current password is not valid for this credential writer.");
    }
  }

  private boolean isVerificationCertStale() throws CertificateException {
    // Not stale while the CA certificate in client settings still equals the profile's; after a CA
    // change the certificate is stale unless it was issued by the updated CA key.
    if (user.getClientSettings().getCaCertificate().equals(caCertificate)) {
      return false;
    }
    if (!user.getClientSettings().issuedByUpdatedCAkey(verificationCertificate)) {
      return true;
    }
    return false;
  }

  private boolean isEncryptionCertStale() throws CertificateException {
    // Same rule as isVerificationCertStale, applied to the encryption certificate.
    if (user.getClientSettings().getCaCertificate().equals(caCertificate)) {
      return false;
    }
    if (!user.getClientSettings().issuedByUpdatedCAkey(encryptionCertificate)) {
      return true;
    }
    return false;
  }

  private void validateCertificates(CertVerifier verifier) throws UserBadPasswordException, UserFatalException, CertificateException, UserCertificateRevokedException {
    // Without a verifier nothing is checked. The CA certificate and then the signing certificate
    // are validated against the verifier's store, and either failure becomes a
    // CertificateException naming the certificate; the encryption certificate is validated in
    // doRequiredKeyUpdates instead.
    if (verifier == null) {
      return;
    }
    try {
      verifier.getCertificateStore().validate(caCertificate);
    } catch (CertificationException e) {
      throw new CertificateException("The ca certificate is not valid: " + e.getMessage());
    }
    try {
      verifier.getCertificateStore().validate(verificationCertificate);
    } catch (CertificationException e) {
      throw new CertificateException("The signing certificate is not valid: " + e.getMessage());
    }
  }
    
  private boolean isSelfSigned(X509Certificate cert) {
    // Compares the subject and issuer names only; the signature is not checked here.
    if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
      return true;
    }
    return false;
  }

  private synchronized boolean canUpdateKeys() {
    // Non-throwing form of checkUpdatePreconditions for automatic updates: it tests the same local
    // conditions but not the online state, and does not refresh client settings.
    boolean updateOK = true;
    if (!loggedOn) {
      updateOK = false;
    } else if (passwordChangeRequired) {
      updateOK = false;
    } else if (user.getManagerTransport() == null) {
      updateOK = false;
    } else if (user.getCredentialWriter() == null) {
      updateOK = false;
    } else if (user.getCredentialWriter() instanceof StreamProfileWriter) {
      updateOK = false;
    } else if (!user.getCredentialWriter().writePossible()) {
      updateOK = false;
    } else {
      try {
        if (isSingleLogin()) {
          updateOK = false;
        }
      } catch (Exception e) {
        updateOK = false;
      }
    }
    return updateOK;
  }

  public void doRequiredKeyUpdates() throws UserFatalException {
    boolean encryptionKeyStale = false;
    // Nothing happens until the password is valid and the user is logged on.
    if (passwordChangeRequired) {
      return;
    } else if (!loggedOn) {
      return;
    }
    // UserNotLoggedInException and UserBadPasswordException raised during these steps are
    // swallowed, so an interrupted automatic update stays silent; UserFatalException still
    // propagates.
    try {
      // Signing renewal goes through the User object once the window is reached and updates are
      // possible.
      if (signingKeyUpdateRequired() && canUpdateKeys()) {
        user.updateSigningKeys();
      }
      encryptionKeyStale = false;
      // The encryption key counts as stale when the user's certificate store rejects the
      // encryption certificate or its renewal window has been reached.
      try {
        user.getCertVerifier().getCertificateStore().validate(this.encryptionCertificate);
      } catch (CertificationException ce) {
        encryptionKeyStale = true;
      }
      if (encryptionKeyUpdateRequired()) {
        encryptionKeyStale = true;
      }
      if (encryptionKeyStale && canUpdateKeys()) {
        user.updateEncryptionKeys();
      }
      // A DN change runs last, after both key updates.
      if (DNChangeRequired() && canUpdateKeys()) {
        DNChange();
      }
    } catch (UserNotLoggedInException ne) {
    } catch (UserBadPasswordException ne) {
    }
  }

  private synchronized void loadProfile(CredentialReader credReader, User user, SecureStringBuffer key)
      throws KeyException, CertificateException, UserCertificateRevokedException, UserFatalException,
      UserBadPasswordException {
    // user is stored before recovery because later steps, including initClientSettings and
    // writeProfile, read settings and the writer through it.
    this.user = user;
  
    Credential cred = credReader.getDelegate();
    // recover runs first with the password; the getters below read from the recovered credential.
    cred.recover(user, key);
  
    profileVersion = cred.getFormat();
    // Formats below 3 are rejected.
    if (profileVersion < 3) {
      throw new UserFatalException("Cannot logon - profile version: " + profileVersion + " is not supported.");
    }

    caCertificate = cred.getCaCertificate();
    rootCertificate = cred.getRootCertificate();
    Date now = new Date();
    // An expired CA certificate stops logon before any key is loaded.
    if (now.after(caCertificate.getNotAfter())) {
      throw new CertificateException("CA certificate is expired!");
    }

    signingKey = cred.getSigningKey();
    verificationCertificate = cred.getVerificationCertificate();
    privateKeyCount = cred.getNumberOfPrivateKeys();
    // At least one history entry is required, since the encryption key is found through the
    // history.
    if (privateKeyCount < 1) {
      throw new UserFatalException("Could not get private key history");
    }
    decryptionHistory = cred.getCertificateHistory();
    decryptionKeys = new PrivateKey[this.privateKeyCount];
    decryptionKeys = cred.getDecryptionKeys();
    encryptionCertificate = cred.getEncryptionCertificate();
    PrivateKeyUsagePeriod pkup = null;

    try {
      pkup = (PrivateKeyUsagePeriod) verificationCertificate.getExtension(new PrivateKeyUsagePeriod().getObjectID());
    } catch (Exception kue) {
    }

    // If the signing certificate has a private key usage period that has ended, logon fails; a
    // missing or unreadable extension skips this check.
    if (pkup != null) {
      long notAfterMillis = pkup.getNotAfter().getTime();
      long checkMillis = (new ZuluTime(new Date())).getTime();
      if (checkMillis > notAfterMillis) {
        throw new KeyException("The private key usage period has expired.");
      }
    }

    // The credential's mode bits seed statusFlags, and later checks OR more bits in.
    statusFlags |= cred.getMode();
    passwordHistory = cred.getPasswordHashes();
    passwordChangeTime = cred.getTimestamp();
    credentialData = new Vector(cred.getAuthType());
    credentialData = cred.getAuthInfo();
    profileOptions = cred.getProfileSettings();
    String option;
    StringTokenizer tokens;
    // A ProfileType=value option sets profileType to the text after the equals sign; if several
    // appear the last one wins. Other options are kept only for writing back.
    for (int i = 0; i < profileOptions.size(); i++) {
      option = (String) profileOptions.elementAt(i);
      if (option.startsWith("ProfileType")) {
        tokens = new StringTokenizer(option, "=");
        tokens.nextToken(); // "ProfileType"
        profileType = tokens.nextToken();
        profileType.trim();
      }
    }

    subjectDn = cred.getName();
    try {
      // Client settings are initialized with the certificates just loaded and the user's policy
      // certificates are set; a root problem becomes UserFatalException.
      user.setPolicyCertificate(initClientSettings(false).getCertificates());
    } catch (CertificationRootException cr) {
      throw new UserFatalException(cr.toString());
    }
    boolean isUpdateOperation = false;
    // Creator and recoverer readers on a non-PKIX profile count as an update operation and skip
    // the password check. Example: a CredentialCreator reader with ProfileType PKIX_2 sets
    // isUpdateOperation, with PKIX it does not.
    if (!profileType.equals("PKIX")
        && (credReader.getType().equals("CredentialCreator") || credReader.getType().equals("CredentialRecoverer"))) {
      isUpdateOperation = true;
    }
    // The password is checked against the reader and, when set, the writer. A failure is fatal for
    // creator and recoverer readers; otherwise it only sets 0x100, which forces a password change
    // at the end.
    if (!credReader.getType().equals("SingleLoginReader") && !credReader.getType().equals("UALCredentialReader")
        && !isUpdateOperation) {
      try {
        credReader.checkPwd(user, key);
        CredentialWriter credentialWriter = this.user.getCredentialWriter();
        if (credentialWriter != null) {
          credentialWriter.checkPwd(user, key);
        }
      } catch (UserBadPasswordException ube) {
        if (credReader.getType().equals("CredentialCreator") || credReader.getType().equals("CredentialRecoverer")) {
          throw ube;
        }
        statusFlags |= 0x100;
      }
    }
    // An expired password sets 0x20, except for single-login readers.
    if (!credReader.getType().equals("SingleLoginReader")
        && user.getClientSettings().getPasswordRuleTester().checkExpiry(passwordChangeTime)) {
      statusFlags |= 0x20;
    }
    if (user.getClientSettings().getEnforceTokenUse() && !cred.isTokenRequired()) {
      throw new UserFatalException("This user's client settings require a token-based profile");
    }
    // For created or recovered credentials, the signing key and verification certificate are added
    // at the head of the decryption history, the profile is written and the reader is told the
    // write succeeded.
    if (credReader.getType().equals("CredentialCreator") || credReader.getType().equals("CredentialRecoverer")
        || credReader.getType().equals("TokenCredentialCreator")
        || credReader.getType().equals("TokenCredentialRecoverer")) {
      addKeyToHistory(verificationCertificate, signingKey);
      writeProfile();
      credReader.getDelegate().writeConfirmation(true);
    }
    CertVerifier verifier = null;
    // With a root certificate, the chain is anchored at the self-signed root and the CA
    // certificate is added to the shared certificate graph; otherwise the CA certificate must
    // itself be self-signed and serves as the anchor.
    if (rootCertificate != null) {
      if (!isSelfSigned(rootCertificate)) {
        throw new UserFatalException("The root CA certificate must be self-signed.");
      }
      verifier = new CertVerifier(rootCertificate, user.getDirectory(), user.getClientSettings());
      CertificateGraph.Graph().addCertificate(caCertificate);
    } else {
      if (!isSelfSigned(caCertificate)) {
        throw new UserFatalException("The CA certificate must be self-signed.");
      }
      verifier = new CertVerifier(caCertificate, user.getDirectory(), user.getClientSettings());
    }
    // loggedOn is set only after validation passes, so any earlier exception leaves the profile
    // logged out.
    validateCertificates(verifier);
    loggedOn = true;
    if ((statusFlags & (0x100 | 0x20)) != 0) {
      // A bad or expired password requires a password change first
      passwordChangeRequired = true;
    }
  }
}
