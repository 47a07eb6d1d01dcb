/*
 * Reads a password-protected user profile stored in INI form and decrypts its protected entries:
 * certificates, private keys, certificate names and password history. Settings from the "Password
 * Token" section are loaded first. Then either recover derives symmetric keys from the password
 * and checks the stored token, or unlockWithKeys installs raw key bytes. deriveKeys copies the
 * resulting keys out of PasswordTokens. Every "&"-prefixed value is read through decryptEntry,
 * which needs those keys, so the getters only work after one of the unlock paths has run.
 * verifyPassword then checks the MACs over the options and the X.500 name, and records each
 * outcome as a bit in validationFlags.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.MacGenerator;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * ProtectedCredential is a class that reads the protected data of a user's profile.
 */
class ProtectedCredential extends Credential {

  /**
   * Returned as the auth type and used as the capacity of the getAuthInfo vector, which holds
   * exactly six elements.
   */
  protected static final int NUMBER_OF_ATTRIBUTES = 6;

  /**
   * Set only by hashPassword, as a one-element array, when the profile has no stored password
   * history. Once set, getPasswordHashes returns it and getTimestamp reports the current time
   * instead of reading the profile.
   */
  private ByteArray[] passwordHashes = null;

  /**
   * Filled by deriveKeys. The protection key and parameters decrypt entries, and the tamper key
   * checks entry and section MACs. All three stay null until recover or unlockWithKeys has run.
   */
  protected SecretKey          m_protectionKey;
  protected SecretKey          m_tamperKey;
  protected AlgorithmParameterSpec m_protectionParms;

  /**
   * Loaded by loadProtectionSettings and handed out unchanged by getAuthInfo.
   */
  protected int                m_hashCount;
  /**
   * Set by verifyPassword only when a password is given, so it is not set by unlockWithKeys.
   */
  byte[] encryptedPassword;
  protected String             m_salt;
  protected int                m_protectionLen;
  /**
   * Read from "MAC Algorithm". It selects both the cipher in decryptEntry and the MAC computation.
   */
  protected String             m_protectionAlg;
  /**
   * Assigned only by the stream constructor. Every profile-reading method depends on it.
   */
  protected IniFile            m_iniFile;

  private InputStream profileStream = null;
  private String userX500Name;
  /**
   * Bit 1 means the options MAC did not match. Bit 2 means no option settings were present. Bit 4
   * means the X.500 name was taken from the verification certificate. Bits are only ever ORed in.
   */
  private int validationFlags;

  int getAuthType() {
    return (NUMBER_OF_ATTRIBUTES);
  }

  /**
   * Does nothing for this credential type.
   */
  void writeConfirmation(boolean z)  throws UserFatalException{
  }

  boolean usesPassword() {
    return true;
  }

  /**
   * Hashes the password's bytes with ExtendedHasher and replaces the history with that single
   * hash.
   */
  private void hashPassword(SecureStringBuffer password)
      throws UserFatalException {


    ExtendedHasher h = null;
    h = new ExtendedHasher();

    try {
      // Tries two spellings of the ISO-8859-1 charset name, then falls back to the platform
      // default encoding.
      h.setInput(password.toString().getBytes("iso_8859-1"));
    }
    catch (UnsupportedEncodingException e) {
      try {
        h.setInput(password.toString().getBytes("iso8859-1"));

      }
      catch (UnsupportedEncodingException e1) {
        h.setInput(password.toString().getBytes());
      }
    }

    passwordHashes = new ByteArray[1];
    passwordHashes[0] = new ByteArray(h.getOutput(20, 2));
  }

  /**
   * Zeroes the buffer in place so decrypted material does not stay in memory. A null array is
   * ignored.
   */
  private synchronized void wipe(byte[] array) {

    if (array == null) {
      return;
    }

    for (int i = 0; i < array.length; i++) {
      array[i] = '\0';
    }
  }

  /**
   * RSA-encrypts the password bytes under the given public key, which verifyPassword takes from
   * the encryption certificate. PKCS#1 padding is randomized, so repeated calls give different
   * ciphertexts.
   */
  private synchronized byte[] encryptWithKey(SecureStringBuffer password,
                                PublicKey publicKey) throws
      GeneralSecurityException, InvalidKeyException, NoSuchAlgorithmException {

    byte encryptedPassword[] = null;

    // Encrypt the password with the public key of the user which has
    // been extracted earlier.
    Cipher encryptCipher = Cipher.getInstance("RSA/2/PKCS1Padding");
    encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
    // Uses the same charset fallback order as hashPassword.
    try {
      encryptedPassword =
          encryptCipher.
          doFinal(password.getStringBuffer().toString().getBytes("iso_8859-1"));
    }
    catch (UnsupportedEncodingException e) {
      try {
        encryptedPassword =
            encryptCipher.
            doFinal(password.getStringBuffer().toString().getBytes("iso8859-1"));
      }
      catch (UnsupportedEncodingException e1) {
        encryptedPassword =
            encryptCipher.doFinal(password.getStringBuffer().toString().getBytes());
      }

    }

    return encryptedPassword;
  }

  /**
   * Decrypts one Base64 profile value and checks that it belongs to the given section and name.
   * The plaintext is laid out as section text + name text + data + an 8-byte MAC. The MAC covers
   * everything before it. For example, "Digital Signature"+"Key" is a 20-byte prefix, so a
   * 100-byte plaintext yields 92 bytes under the MAC, of which 72 bytes are data.
   */
  private synchronized byte[] decryptEntry(String entry, String section,
                                           String name) throws
      UserFatalException, Base64Exception, InvalidKeyException,
      GeneralSecurityException,
      NoSuchAlgorithmException {

    byte rawBytes[] = null;
    byte potentialNames[] = null;
    Cipher cipher = null;

    String alg = m_protectionAlg;

    // Only these four algorithm names are accepted. Any other value fails before decryption
    // starts.
    if (alg.equals("pbeWithSHA1AndCAST5-CBC")) {
      cipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding");
    }
    else if (alg.equals("pbeWithSHA1AndDES-CBC")) {
      cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    }
    else if (alg.equals("pbeWithSHA1AndDES-EDE3-CBC")) {
      cipher = Cipher.getInstance("3DES/CBC/PKCS5Padding");
    }
    else if (alg.equals("pbeWithSHA1AndIDEA-CBC")) {
      cipher = Cipher.getInstance("IDEA/CBC/PKCS5Padding");
    }
    else {
      throw new NoSuchAlgorithmException("Unknown algorithm: " + alg);
    }

    // Uses the derived key and parameters, so the keys must already be derived.
    cipher.init(Cipher.DECRYPT_MODE, m_protectionKey, m_protectionParms);
    try {
      rawBytes = cipher.doFinal(Util.Base64Decode(entry.getBytes(
          "iso_8859-1")));
    }
    catch (UnsupportedEncodingException e) {
      try {
        rawBytes = cipher.doFinal(Util.Base64Decode(entry.getBytes(
            "iso8859-1")));
      }
      catch (UnsupportedEncodingException e1) {
        rawBytes = cipher.doFinal(Util.Base64Decode(entry.getBytes()));
      }

    }

    // Plaintexts shorter than 8 bytes make this size negative, which throws.
    potentialNames = new byte[rawBytes.length - 8];

    System.arraycopy(rawBytes, 0, potentialNames, 0, potentialNames.length);

    byte[] rawHMAC = new byte[8];
    System.arraycopy(rawBytes, potentialNames.length, rawHMAC, 0,
                     rawHMAC.length);

    // The MAC is recomputed with the tamper key over the prefix and data together.
    byte[] expectedMAC = MacGenerator.generate(m_protectionAlg, m_tamperKey,
                                               potentialNames);
    // A mismatch means a wrong key or altered data. Both buffers are wiped before failing.
    if (!new ByteArray(rawHMAC).isEqual(expectedMAC)) {
      wipe(rawBytes);
      wipe(potentialNames);

      throw new UserFatalException("The MAC was not valid on entry " +
                                   name);
    }

    // The decrypted data starts with the section and entry name
    StringBuffer nameBuffer = new StringBuffer(section + name);
    boolean valid = true;
    for (int i = 0; i < nameBuffer.length(); i++) {
      if (nameBuffer.charAt(i) != (char) (potentialNames[i])) {
        valid = false;
        break;
      }
    }

    if (!valid) {
      wipe(rawBytes);
      wipe(potentialNames);

      throw new UserFatalException("The value for entry " + name +
                                   " has been tampered.");
    }

    int nameLen = section.length() + name.length();
    // Strips the section+name prefix and keeps only the payload. The caller owns the returned
    // copy.
    byte realData[] = new byte[potentialNames.length - nameLen];
    System.arraycopy(potentialNames, nameLen, realData, 0, realData.length);

    // The intermediate buffers are wiped, but the returned payload is not.
    wipe(rawBytes);
    wipe(potentialNames);

    return realData;
  }

  String getName() {
    // Null until verifyPassword has run.
    return userX500Name;
  }

  void reset() {
    // Clears key material. The keys must exist, so this follows a successful unlock.
    m_tamperKey.destroyCriticalData();
    m_protectionKey.destroyCriticalData();
  }

  /**
   * Returns the password-history time in seconds. If the history was rebuilt in memory by
   * hashPassword, the current time is returned instead. An empty "&pwHistory" entry, or a record
   * with no components, gives 0.
   */
  int getTimestamp() throws UserFatalException{

    if (passwordHashes != null) {
      return (int) (System.currentTimeMillis() / 1000);
    }

    String value = m_iniFile.getString("Protected", "&pwHistory");
    if (value.compareTo("") == 0) {
      return 0;
    }

    int timestamp = 0;
    try {

      byte[] plainBytes = decryptEntry(value,
                                       "Protected", "pwHistory");
      // if an exception thrown by decryptEntry(), password or profile invalid
      ASN1 asn1 = new ASN1(plainBytes);

      if (asn1.countComponents() > 0) {
        // Component 0 is an integer, taken here in two's-complement big-endian byte form.
        byte[] rawTimeBytes = ((BigInteger) asn1.getComponentAt(0).getValue()).
            toByteArray();

        int val = 0;
        // Combines the first four bytes as an unsigned big-endian value. For example, bytes 00 01
        // 02 03 give 1*65536 + 2*256 + 3 = 66051.
        for (int i = 0; i < 4; i++) {
          val = (int) rawTimeBytes[i];
          // Maps a signed byte to 0..255, so -1 becomes 255.
          if (val < 0) {
            val += 256;
          }
          timestamp += (val) *
              ((int) Math.pow(256, (double) (3 - i)));

        }
        return timestamp;

      }

    }
    catch (Exception ex) {
      // Every failure, including a bad MAC, surfaces as UserFatalException.
      throw new UserFatalException("Could not get password history timestamp: " +
                                   ex.getMessage());

    }
    return timestamp;

  }

  /**
   * Returns the stored password hashes from component 1 of the decrypted "&pwHistory" record. It
   * returns null when the entry is empty or the record has fewer than two components. The
   * in-memory hash from hashPassword takes priority.
   */
  ByteArray[] getPasswordHashes() throws UserFatalException {
    if (passwordHashes != null) {
      return passwordHashes;
    }

    ByteArray[] passwordHistory = null;

    String value = m_iniFile.getString("Protected", "&pwHistory");
    if (value.compareTo("") == 0) {
      return null;
    }

    try {

      byte[] plainBytes = decryptEntry(value,
                                       "Protected", "pwHistory");
      // if an exception thrown by decryptEntry(), password or profile invalid
      ASN1 asn1 = new ASN1(plainBytes);

      if (asn1.countComponents() > 1) {
        ASN1Object[] hashes = (ASN1Object[]) asn1.getComponentAt(1).
            getValue();
        int count = 0;
        // Counts only the leading non-null slots. For example, [h1, h2, null, h4] gives count 2,
        // and h4 is dropped.
        while (count < hashes.length && (hashes[count] != null)) {
          count++;
        }
        passwordHistory = new ByteArray[count];
        for (int k = 0; k < passwordHistory.length; k++) {
          if (hashes[k] != null) {
            passwordHistory[k] = new ByteArray( (byte[]) hashes[k].getValue());
          }
        }
        return passwordHistory;

      }

    }
    catch (Exception ex) {
      throw new UserFatalException("Could not get password history token: " +
                                   ex.getMessage());

    }
    return passwordHistory;
  }

  Vector getAuthInfo() {
    // The element order is fixed: a zero, the encrypted password, algorithm, protection length,
    // hash count and salt.
    Vector v = new Vector(NUMBER_OF_ATTRIBUTES);

    v.addElement(new Integer(0));
    v.addElement(encryptedPassword);
    v.addElement(m_protectionAlg);
    v.addElement(new Integer(m_protectionLen));
    v.addElement(new Integer(m_hashCount));
    v.addElement(m_salt);

    return (v);
  }

  int getMode() {
    return validationFlags;
  }

  /**
   * Returns the "Options" lines as "key=value" strings. A ProfileType from "Password Token" is
   * appended when Options has no ProfileType line and that value is non-empty.
   */
  Vector getProfileSettings() {
    Vector optionsSection = m_iniFile.getSection("Options");
    StringBuffer verifyOptions = null;
    boolean typeExists = false;

    for (int j = 0; j < optionsSection.size(); j++) {
      // Matches on prefix, so any key starting with "ProfileType" counts as present.
      if (((String) optionsSection.elementAt(j)).startsWith("ProfileType")) {
        typeExists = true;
      }
    }

    String type = m_iniFile.getString("Password Token", "ProfileType");
    if (!typeExists && type != null && type.compareTo("") != 0) {
      optionsSection.addElement(new String("ProfileType=" +
          m_iniFile.getString("Password Token", "ProfileType")));
    }

    return optionsSection;
  }

  String[] getCertificateHistory() throws UserFatalException{
    // There is one history name per private key. Names are read from &Name1 through &NameN, where
    // N is KeyCount.
    String[] names = new String[getNumberOfPrivateKeys()];

    for (int i = 1; i <= getNumberOfPrivateKeys(); i++) {
      String value = m_iniFile.getString("Certificate History",
                                         "&Name" + new Integer(i));
      if (value.compareTo("") == 0) {
        throw new UserFatalException("Certificate history not found in profile!");
      }

      try {
        try {
          // Each charset fallback decrypts the entry again, because the decryption happens inside
          // the String constructor call.
          names[i - 1] = new String(decryptEntry(value,
              "Certificate History", "Name" + new Integer(i)), "iso_8859-1");
        }
        catch (UnsupportedEncodingException e) {
          try {
            names[i - 1] = new String(decryptEntry(value,
                "Certificate History", "Name" + new Integer(i)), "iso8859-1");
          }
          catch (UnsupportedEncodingException e1) {
            names[i - 1] = new String(decryptEntry(value,
                "Certificate History", "Name" + new Integer(i)));
          }
        }
      }
      catch (Exception ex) {
        // A missing entry throws directly. Any other failure is wrapped in a UserFatalException.
        throw new UserFatalException("Could not get certificate history: " +
                                     ex.getMessage());

      }

    }

    return names;

  }

  X509Certificate getEncryptionCertificate() throws CertificateException{
    X509Certificate certificate = null;

    // A missing encryption certificate is an error, unlike the optional root certificate.
    String value = m_iniFile.getString("User Certificate", "&Certificate");
    if (value.compareTo("") == 0) {
      throw new CertificateException("Encryption certificate not found in profile!");
    }

    try {
      certificate = new X509Certificate(decryptEntry(value,
          "User Certificate",
          "Certificate"));

    }
    catch (Exception ex) {
      throw new CertificateException("Could not get encryption certificate: " +
                                     ex.getMessage());
    }

    return certificate;

  }

  X509Certificate getVerificationCertificate() throws CertificateException{
    X509Certificate certificate = null;

    // The verification certificate also supplies the X.500 name fallback in verifyPassword.
    String value = m_iniFile.getString("Digital Signature", "&Certificate");
    if (value.compareTo("") == 0) {
      throw new CertificateException("Verification certificate not found in profile!");
    }

    try {
      certificate = new X509Certificate(decryptEntry(value,
          "Digital Signature",
          "Certificate"));

    }
    catch (Exception ex) {
      throw new CertificateException("Could not get verification certificate: " +
                                     ex.getMessage());
    }

    return certificate;
  }

  PrivateKey[] getDecryptionKeys() throws KeyException{
    // Reads &Key1 through &KeyN. A single missing or undecryptable key fails the whole call.
    PrivateKey keys[] = new PrivateKey[getNumberOfPrivateKeys()];
    String value = "";

    for (int i = 0; i < keys.length; i++) {
      value = m_iniFile.getString("Private Keys",
                                  "&Key" + (new Integer(i + 1).toString()));
      if (value.compareTo("") == 0) {
        throw new KeyException("Not all decryption keys found in profile!");
      }

      try {
        // The two boolean arguments are the reverse of those passed by getSigningKey.
        keys[i] = new EntrustPrivateKey(0,
                                        decryptEntry(value,
            "Private Keys", "Key" + new Integer(i + 1).toString()),
                                        false, true, null);
      }
      catch (java.lang.Exception ex) {
        throw new KeyException("Could not get encryption key: " + ex.getMessage());
      }
    }
    return keys;
  }

  int getNumberOfPrivateKeys() {
    return m_iniFile.getInt("Private Keys", "KeyCount");
  }

  PrivateKey getSigningKey() throws KeyException{
    PrivateKey signingKey = null;

    String value = m_iniFile.getString("Digital Signature", "&Key");
    if (value.compareTo("") == 0) {
      throw new KeyException("Signing key not found in profile!");
    }

    try {
      signingKey = new EntrustPrivateKey(0,
                                         decryptEntry(value,
                                                      "Digital Signature",
                                                      "Key"), true, false, null);
    }
    catch (java.lang.Exception ex) {
      throw new KeyException("Could not get signing key: " + ex.getMessage());
    }

    return signingKey;
  }

  X509Certificate getRootCertificate() throws CertificateException{
    // The root certificate is optional: an empty entry returns null instead of throwing.
    String value = m_iniFile.getString("ROOT CA", "&Certificate");
    X509Certificate cacert = null;
    if (value.compareTo("") == 0) {
      return null;
    }

    try {
      // The decrypted bytes are parsed as ASN.1 and re-encoded before building the certificate.
      ASN1 certAsn1 = new ASN1(decryptEntry(value, "ROOT CA", "Certificate"));

      cacert = new X509Certificate(certAsn1.toByteArray());
    }
    catch (Exception ex) {
      throw new CertificateException("Could not read the CA certificate: " +
                                     ex.getMessage());
    }

    return cacert;
  }

  X509Certificate getCaCertificate() throws CertificateException{
    X509Certificate cacert = null;

    String value = m_iniFile.getString("CA Certificates",
                                       "&Certificate");
    if (value.compareTo("") == 0) {
      throw new CertificateException("CA certificate not found in profile!");
    }

    try {
      ASN1 caAsn1 = new ASN1(decryptEntry(value,
                                          "CA Certificates",
                                          "Certificate"));

      // The stored value is an ASN.1 structure whose first component is the CA certificate.
      ASN1 certAsn1 = new ASN1(caAsn1.getComponentAt(0));

      cacert = new X509Certificate(certAsn1.toByteArray());
    }
    catch (Exception ex) {
      throw new CertificateException("Could not read the CA certificate: " +
                                     ex.getMessage());
    }

    return cacert;

  }

  int getFormat() {
    // Passed into the checksum in recover.
    return m_iniFile.getInt("Password Token", "Profile Version");
  }

  void verifyPassword(SecureStringBuffer password)
      throws UserBadPasswordException, UserFatalException, CertificateException{

    // History lookups that fail are treated as no history, not as errors. If there is no history
    // and a password is given, the password is hashed so the history has one entry.
    boolean hasPasswordHistory = true;
    try {
      if (getPasswordHashes() == null || getTimestamp() == 0) {
        hasPasswordHistory = false;
      }
    }
    catch (Exception ex) {
      hasPasswordHistory = false;
    }

    if (!hasPasswordHistory && password != null) {
      hashPassword(password);
    }

    if (password != null) {
      try {
        encryptedPassword = encryptWithKey(password,
                                           getEncryptionCertificate().
                                           getPublicKey());

      }
      catch (Exception ex) {
        throw new UserFatalException(
            "Failure by encrypting the Password: " + ex.getMessage());
      }
    }
    // The options MAC input is "Options" followed by each key and value with the "=" removed. For
    // example, "A=1" and "ProfileType=2" give "OptionsA1ProfileType2".
    if ( (getProfileSettings() != null)
        && (getProfileSettings().size() >= 1)) {

      StringBuffer verifyOptions = new StringBuffer("Options");

      // Summarize for MAC verification
      Enumeration legitimate = getProfileSettings().elements();
      while (legitimate.hasMoreElements()) {
        String component = (String) legitimate.nextElement();
        int index = component.indexOf("=");
        verifyOptions.append(component.substring(0, index));
        verifyOptions.append(component.substring(index + 1));
      }

      String optionsmac = PasswordTokens.sectionMac(verifyOptions.
                                                       toString(),
                                                       m_protectionAlg,
                                                       m_tamperKey);
      String m = m_iniFile.getString("Password Token", "Options MAC");
      // An options MAC mismatch is only recorded in validationFlags and does not fail the call.
      if (!optionsmac.equals(m)) {
        validationFlags |= 1;
      }

    }

    else {
      validationFlags |= 2;
    }

    userX500Name = m_iniFile.getString("User X.500 Name",
                                       "X500name");

    // If the name is missing, or its MAC over "User X.500 NameX500name"+name does not match, the
    // subject of the verification certificate is used and bit 4 is set.
    if (userX500Name.equals("")) {
      userX500Name =
          ( (Name) getVerificationCertificate().getSubjectDN()).
          toString(false);

      validationFlags |= 4;

    }
    else {
      StringBuffer verifyX500name = new StringBuffer("User X.500 NameX500name");
      verifyX500name.append(userX500Name);

      String m = m_iniFile.getString("Password Token",
                                     "User X.500 Name MAC");

      if (!PasswordTokens.sectionMac(verifyX500name.toString(),
                              m_protectionAlg,
                              m_tamperKey).equals(m)) {
        userX500Name = ( (Name) getVerificationCertificate().getSubjectDN()).
            toString(false);
        validationFlags |= 4;
      }

    }


  }

  void deriveKeys() {
    // Copies the keys that PasswordTokens holds from its last key setup. It must follow
    // deriveSectionKeys or setProtectionKeysByAlgorithm.
    m_protectionKey = PasswordTokens.getProtectionKey();
    m_tamperKey = PasswordTokens.getTamperKey();
    m_protectionParms = PasswordTokens.getProtectionParms();
  }

  void loadProtectionSettings() {
    // Must run before any key derivation, because the salt, length, hash count and algorithm all
    // come from here.
    m_protectionAlg = m_iniFile.getString("Password Token",
                                          "MAC Algorithm");
    m_protectionLen = m_iniFile.getInt("Password Token",
                                       "Protection");
    m_hashCount = m_iniFile.getInt("Password Token", "HashCount");
    m_salt = m_iniFile.getString("Password Token",
                                 "SaltValue");
  }

  /**
   * Derives keys from the password and compares the computed token with the stored "Token". On a
   * mismatch, the checksum tells corruption apart from a wrong password. A matching token leads on
   * to verifyPassword.
   */
  void recover(User user, SecureStringBuffer password)
      throws UserBadPasswordException, UserFatalException,
      CertificateException{
    loadProtectionSettings();

    try {
      PasswordTokens.deriveSectionKeys(password, m_salt, m_protectionLen,
                               m_hashCount, m_protectionAlg);
      deriveKeys();
    }
    catch (Exception ex) {
      throw new UserFatalException(
          "Could not create symmetric keys for decrypting credential data: " +
          ex.getMessage());
    }

    String token = PasswordTokens.computeSectionMac(m_protectionAlg,
                                            m_protectionKey,
                                            m_protectionParms);

    if (!token.equals(m_iniFile.getString("Password Token",
                                          "Token"))) {
      //If the tokens don't match, this could be because the password is wrong
      //or because the profile is corrupted.
      //It is easy to find out which is case by recomputing the whole token
      //and comparing the token plus the checksum.
      String crc = PasswordTokens.sectionChecksum(m_salt,
                                            m_iniFile.
                                            getString("Password Token",
          "Token"),
                                            m_protectionLen,
                                            getFormat(),
                                            m_protectionAlg,
                                            m_hashCount);
      String storedCrc = "";
      try {
        storedCrc = m_iniFile.getString("Password Token", "CRC");
      }
      catch (ClassCastException cce) {
        //turn the integer into a string
        storedCrc = new Integer(m_iniFile.getInt("Password Token", "CRC")).
            toString();
      }
      // The stored CRC is uppercased before comparison, so its case does not matter.
      if (!crc.equals(storedCrc.toUpperCase())) {
        //The CRC failed meaning the profile is corrupted
        throw new UserFatalException("A CRC check on the user profile failed.  The profile is corrupt; its \"[Password Token]\" section is damaged.");
      }

      //If it's none of the above, then it's a wrong password
      throw new UserBadPasswordException("Incorrect password!");
    }

    verifyPassword(password);

  }

  /**
   * Unlocks with raw seed, MAC and encryption key bytes instead of a password. No token check is
   * done here.
   */
  void unlockWithKeys(User user, byte seedBytes[],
                      byte macKeyBits[],
                      byte encKeyBits[]) throws UserBadPasswordException,
      UserFatalException, CertificateException{
    loadProtectionSettings();

    try {
      PasswordTokens.setProtectionKeysByAlgorithm(seedBytes, macKeyBits, encKeyBits,
                               m_protectionAlg);
      deriveKeys();
    }
    catch (Exception ex) {
      throw new UserFatalException(
          "Could not create symmetric keys for decrypting credential data: " +
          ex.getMessage());
    }

    // No password is available when unlocking with keys
    verifyPassword(null);
  }

  void applySettings(User user, SecureStringBuffer password) throws
      CertificateException, UserBadPasswordException{
    // Checks the password against the user's password rules. A rejection propagates to the caller.
    user.getClientSettings().
        getPasswordRuleTester().validatePassword(password);
  }

  ProtectedCredential() {
    super();
  }

  /**
   * Parses the whole profile stream into m_iniFile, which every other method reads.
   */
  ProtectedCredential(InputStream profileStream) {
    this.profileStream = profileStream;
    m_iniFile = new IniFile(this.profileStream);
  }

}
