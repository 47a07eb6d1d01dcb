/*
 * Holds a user's credentials from a PKCS#11 token, loading them through one session that recover()
 * opens on the slot given to the constructor. recover() logs in, reads certificates, profile
 * strings, the signing key handle and the token's decryption keys. When a profile file is found
 * through the "Entrust Path" object, it derives protection and MAC keys from the token's auxiliary
 * secret and adds the decryption keys stored in that file. The key list is then sorted by the
 * index in each key id. The getters and getAuthInfo() read only the state recover() fills in, so
 * recover() must run first.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.MacGenerator;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.security.cipher.SecretKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/***********************************************
*
*  Represents credentials stored on a PKCS#11 token.
*
************************************************/

/* package */
final class TokenCredentials
  extends Credential {
  
  /***********************************************
  *
  * Number of serialized attributes
  *
  ************************************************/
  protected final static int NUMBER_OF_ATTRIBUTES = 11;
  
  /***********************************************
  *
  *  Keys and parameters derived from the profile's
  * password token protection settings.
  *
  ************************************************/
  
  protected SecretKey m_protectionKey, m_tamperKey;
  /**
   * IV for the profile entry cipher, set by deriveKeys() together with m_protectionKey.
   */
  protected AlgorithmParameterSpec m_protectionParms;
  /**
   * Secret bytes read from the token's "AuxProtSecret" object; deriveKeys() hashes it into the
   * entry decryption key, IV and MAC key, and getAuthInfo() serializes it.
   */
  private byte [] auxProtSecret;
  /**
   * Directory of the profile file read from the token; recover() appends a backslash when it is
   * non-empty and lacks one.
   */
  private String entrustPath;
  private String entrustUser;
  
  /**
   * Algorithm name from the profile's "MAC Algorithm" setting; it selects the cipher in
   * decryptEntry() and the key type in deriveKeys().
   */
  protected String m_protectionAlg;
  /**
   * m_protectionLen is the key length in bits, so deriveKeys() takes keyLen/8 bytes (128 gives
   * 16); m_hashCount is the iteration count passed to the hasher.
   */
  protected int m_protectionLen, m_hashCount;

  /**
  * All decryption keys
  */
  private PrivateKey decryptionKeys[];
  /**
   * The certificate fields stay null until recover() reads them; only rootCertificate may stay
   * null afterwards, because a missing "ROOT CA" object is tolerated.
   */
  private X509Certificate userCertificate;
  private X509Certificate signingCertificate;
  private X509Certificate caCertificate;
  private X509Certificate rootCertificate;
  private String protectedString;
  private String options;
    private PKCS11LibraryConnection connection;
    /* The password encrypted with the public key of the user certificate. */    
    byte[] encryptedPassword;
    /**
     * Newline-separated key=value lines from the token's "Password Token" object, read by
     * getFormat() and getAuthInfo().
     */
    private String passwordToken;
    // This property is used to keep reserved counter value.
    private int reservedCounter;
  /**
  * All key ids
  */
  private String[] keyIds;

    /**
     * Handle of the signing key within sessionHandle; keys built from it are valid only while that
     * session is open.
     */
    private long signingKeyHandle;

    /**
     * Slot of the token
     */
    private long slotId;

    /**
     * Handle to the session of the token
     */
    private long sessionHandle;

    /**
     * Passed to the logout listener that recover() registers, so it takes effect only if set
     * before recover() runs.
     */
    private boolean logoutClosesSession = false;

  /**
  * Provides information about the token.  Always returns null for tokens.
  */
  String
  getName() {
      return null;
  }
  
  /***********************************************
  *
  * Does nothing for tokens.
  *
  ************************************************/
  void
  reset() {
    
    }
  
  /***********************************************
  *
  * Always return true because we will make sure and throw
  * exceptions if we can't authenticate.
  *
  ************************************************/
  boolean
  usesPassword() {
    return true;
    }
  
  /**
   * Does nothing for tokens.
   */
  void writeConfirmation(boolean refresh) throws UserFatalException {}
  
  /***********************************************
  *
  * Always return true because we will make sure and throw
  * exceptions if we can't authenticate.
  *
  ************************************************/
  boolean
  isTokenRequired() {
    return true;
    }

  /***********************************************
  *
  * Read the password history timestamp from the protected string.
  *
  ************************************************/
  int
  getTimestamp()
  throws UserFatalException {
    int nRet = 0;    

    // protectedString is filled in by recover(); if the key is missing, the null value fails
    // inside the try and is reported as UserFatalException.
    String pwHist = getProfileValue(protectedString, "pwHistory");

    try
      {
        byte[] historyB64 = Util.Base64Decode(pwHist.getBytes());
        
        ASN1 currHistory = new ASN1(historyB64);
        
        if (currHistory.countComponents() > 0)
        {
            ASN1Object curr = currHistory.getComponentAt(0);
            // The first ASN.1 component is an integer whose two's-complement bytes are read
            // big-endian; fewer than four bytes makes the indexing below throw, which is wrapped
            // as UserFatalException.
            byte[] bnBytes = ((BigInteger)curr.getValue()).toByteArray(); 
            
            for (int i = 0; i < 4; i++)
              {
                // Adding 256 to negative bytes reads them as unsigned; for bytes 00 01 02 03 the
                // loop sums 0*16777216 + 1*65536 + 2*256 + 3 = 66051.
                int temp = (int)bnBytes[i];
                
                if (temp < 0)
                  temp += 256;
                
                nRet += temp * ((int)Math.pow((double)256, (double)3-i));
              }
            
          }
        }
    catch(Exception ex)
      {
        throw new UserFatalException("Could not get password history timestamp: " + ex.getMessage());
        }

      return nRet;
    }
  
  /***********************************************
  *
  * Read the password history hashes from the protected string.
  *
  ************************************************/
  ByteArray[]
  getPasswordHashes()
  throws UserFatalException
  {
    ByteArray [] history = null;
    // Returns null, not an empty array, when the decoded history has fewer than two components.
    String pwHist = getProfileValue(protectedString, "pwHistory");
    
    try
      {
        byte[] historyB64 = Util.Base64Decode(pwHist.getBytes());
        
        ASN1 currHistory = new ASN1(historyB64);
        
        if (currHistory.countComponents() > 1)
          {
            ASN1Object hashes = currHistory.getComponentAt(1);
            ASN1Object [] hashList = (ASN1Object [])hashes.getValue();
            
            int nHistoryLen = 0;
            
            // Counts only the leading non-null entries, so hashes that come after the first null
            // slot are not returned.
            for (int i = 0; i < hashList.length && hashList[i] != null; ++i)
              nHistoryLen++;
            
            history = new ByteArray[nHistoryLen];
            
            for (int i = 0; i < nHistoryLen; i++)
              {
                if (hashList[i] != null)
                  {
                    byte[] currentHashB64 = (byte[])hashList[i].getValue();
                    history[i] = new ByteArray(currentHashB64);
                    }
                }
            }
        }
    catch(Exception ex)
      {
        throw new UserFatalException("Could not get password history token: " + ex.getMessage());
        }

      return history;
      }
  
  //***********************************************************************
  // Overwrite the given bytes with zeros
  //***********************************************************************
  private synchronized void clearBytes( byte [] bytes )
  {
      if (null == bytes)
        return;
      
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte)0;
      }
  
  /*******************************************************
   * Encrypt the password with the given public key.
   ******************************************************/
  private synchronized byte[] encryptPassword( SecureStringBuffer password,
                                               PublicKey key )
  throws GeneralSecurityException, InvalidKeyException, NoSuchAlgorithmException
    {
      SecureStringBuffer wipeBuffer = null;

      // The cipher is the user certificate's RSA key with PKCS#1 padding; the password is turned
      // into bytes with the platform default charset.
      Cipher cipher = Cipher.getInstance("RSA/2/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key);

      return cipher.doFinal(password.getStringBuffer().toString().getBytes());
      }
  
  /***********************************************
  *
  * Serialize the Token Credential
  *
  ************************************************/
  Vector
  getAuthInfo() {
    // Elements are added in a fixed order that callers index by position: format type, encrypted
    // password, slot, connection, session, algorithm, protection length, hash count, profile path,
    // profile user and auxiliary secret, eleven in total to match NUMBER_OF_ATTRIBUTES.
    Vector parameters = new Vector<>(NUMBER_OF_ATTRIBUTES);

      // The protection length comes from the token's "Password Token" string rather than from
      // m_protectionLen; if that key is absent, the Integer constructor throws
      // NumberFormatException.
      int protectionLen = new Integer(getProfileValue(passwordToken, "Protection")).intValue();

      //                                  attribute id
      parameters.addElement(new Integer(2));      // 0:  Token Format Type
      parameters.addElement(encryptedPassword);          // 1:  Encrypted Password

      // Slot and session are stored together with the connection so that the session handle can be
      // used again through the same library connection.
      parameters.addElement(new Long(slotId));
      parameters.addElement(connection);
      parameters.addElement(new Long(sessionHandle));
      parameters.addElement(m_protectionAlg);
      parameters.addElement(new Integer(protectionLen));
      parameters.addElement(new Integer(m_hashCount));
      parameters.addElement(entrustPath);
      parameters.addElement(entrustUser);
      parameters.addElement(auxProtSecret);



    return parameters;
    }
  
  /**
  * Returns the number of parameters that must be passed to the recreate function to re-create
  * this object.
  */
  int
  getAuthType() {
    return NUMBER_OF_ATTRIBUTES;
    }
  
  
  /********************************************
   *
   * Get the token-formats type
   *
   ********************************************/
  int
  getMode() {
    return 0;
    }
  
  
  /**
  * The options of this token, one String per line.
  */
  Vector
  getProfileSettings() {
    // StringTokenizer skips empty lines, so blank lines in the options string produce no entries.
    StringTokenizer lines = new StringTokenizer(options, "\n");
    
    Vector optionsList = new Vector<>(lines.countTokens());
      
      while(lines.hasMoreElements())
      optionsList.addElement(lines.nextToken());
      
      return optionsList;
    }
  
  /**
  * The keyids of all the user's decryption keys.
  */
  String[]
  getCertificateHistory()
  throws UserFatalException {
    return keyIds;
    }
  
  /**
  * The user certificate read from the token.
  */
  X509Certificate
  getEncryptionCertificate()
  throws CertificateException {
    return userCertificate;
    }

    X509Certificate
    getVerificationCertificate()
            throws CertificateException {

        return signingCertificate;
    }

    /**
  * The user's decryption keys.
  */
  PrivateKey[]
  getDecryptionKeys()
  throws KeyException {

        return decryptionKeys;
  }

  /**
  * @return The number of decryption keys
  */
  int
  getNumberOfPrivateKeys() {
    // decryptionKeys is null until recover() runs, so calling this earlier throws
    // NullPointerException.
    return decryptionKeys.length;
    }

    PrivateKey getSigningKey() throws KeyException {

        // keyType is 0 for RSA and 1 otherwise, both set by recover() from the signing
        // certificate's public key; before recover() it is -1 and the call fails with
        // KeyException.
        if (keyType == 0) {
            return (new TokenRSAPrivateKey(connection, sessionHandle, signingKeyHandle));
        } else if (keyType == 1) {
            return (new TokenDSAPrivateKey(connection, sessionHandle, signingKeyHandle));
        } else {
            throw new KeyException("The signing key on the token has an unknown key type!");
        }
    }

    /**
    * Certificate of the root CA.
    */
    X509Certificate
    getRootCertificate()
    throws CertificateException {
        return rootCertificate;
    }
  /**
  * Certificate of the user's CA.
  */
  X509Certificate
  getCaCertificate()
  throws CertificateException {
    return caCertificate;
    }
  
  int
  getFormat() {
    // The value is the text after "Profile Version=" in the password token string and must be a
    // decimal integer.
    String version = getProfileValue(passwordToken, "Profile Version");
    
    return new Integer(version).intValue();
    }
  
  /**
   * -1 until recover() classifies the signing certificate's key.
   */
  private int keyType = -1;
  
  void
  setCloseOnLogout() {
      logoutClosesSession = true;
      }

    /*******************************************
     * Do nothing.
     *
     * The user is logged in when the token is opened.
     ******************************************/
  void
  applySettings( User user, SecureStringBuffer password )
  throws CertificateException, UserBadPasswordException
  {
  }
  
  /*******************************************************
   * Adds a new key and its key id unless the id is already present
   ******************************************************/
  private void addKey(PrivateKey newKey,
                      String certificate)
  {
    // keyIds and decryptionKeys are parallel arrays, so an id found here means the key at the same
    // index is kept and newKey is dropped.
    for (int where = 0; 
         where < keyIds.length;
         where++)
      if (certificate.equals(keyIds[where]))
        return;
      
    // Allocate New space to add keys
    
    PrivateKey [] newKeys = new PrivateKey[decryptionKeys.length + 1];
    String [] newIds = new String[keyIds.length + 1];
    
    
    // Copying over keyIds.length entries relies on both arrays having the same length, which every
    // assignment in this class keeps.
    for(int i = 0; i < keyIds.length; i++)
      {
      newKeys[i] = decryptionKeys[i];
      newIds[i] = keyIds[i];
      }

    newKeys[ newKeys.length - 1 ] = newKey;
    newIds[ newIds.length - 1 ] = certificate;
    
    decryptionKeys = newKeys;
    keyIds = newIds;    
    }
  
  
  private int
  parseKeyIndex(String line) {
      StringTokenizer lines = new StringTokenizer(line, ",");

      // Key ids have the form "name,index"; only the second comma-separated token is used, and a
      // missing second token throws NoSuchElementException.
      String cn = lines.nextToken();
      String index = lines.nextToken();

      return (new Integer(index)).intValue();
    }
  
  /******************************************************
   * Order keys by the index number in their key ids.
   ******************************************************/
  private void sortKeysByIndex()
  {
    
    PrivateKey [] newKeys = new PrivateKey[decryptionKeys.length];
    String [] newIds = new String[decryptionKeys.length];
    
    for (int i = 0; i < decryptionKeys.length; i++)
      {
      // Each key's new position is the number of keys with a smaller index; for indices 3, 1, 2
      // the positions are 2, 0 and 1.
      int moveTo = 0;
      
      int keyIndex = parseKeyIndex(keyIds[i]);
      
      for (int c = 0; c < decryptionKeys.length; c++)
        if (keyIndex > parseKeyIndex(keyIds[c]))
          moveTo++;
        
        newKeys[moveTo] = decryptionKeys[i];
        newIds[moveTo] = keyIds[i];
        }
      
    decryptionKeys = newKeys;
    this.keyIds = newIds;    
    }  
  
  void
  recover( User user,
             SecureStringBuffer password ) 
  throws UserBadPasswordException, UserFatalException, CertificateException
  {

      // The session is opened on the library connection passed to the constructor, which must
      // already be open.
      if (!connection.isConnectionOpen())
          throw new UserFatalException("The pkcs11 library connection is not opened, unable to create a session!");

      JNIPKCS11 jnipkcs11 = connection.getJNIPKCS11();

      sessionHandle = jnipkcs11.openSession(slotId, false);

      try {
          // User type 1 is passed to the login call; an already logged-in session is accepted, so
          // reopening on a logged-in token does not fail.
          jnipkcs11.login(sessionHandle, 1, new String(password.getStringBuffer()));
      } catch (UserAlreadyLoggedInException ualie) {}

      // The listener receives the session handle now, so a setCloseOnLogout() call made after this
      // point has no effect on it.
      user.addLogoutListener(new TokenLogoutListener(connection,
              sessionHandle, logoutClosesSession));

      long h;
      h = jnipkcs11.getCertificateHandle(sessionHandle, "User Certificate");
      byte[] c = jnipkcs11.getCertificate(sessionHandle, h);
      userCertificate = new X509Certificate(c);

      try {
          // The password is encrypted before any other object is read and then wiped on both
          // paths, so later steps cannot use the plaintext.
          encryptedPassword = encryptPassword(password, getEncryptionCertificate().getPublicKey());
          password.wipe();
      } catch (Exception e) {
          password.wipe();
          throw new UserFatalException("Failure by encrypting the Password: " + e.getMessage());
      }

      h = jnipkcs11.getStringHandle(sessionHandle, true, "Protected");
      protectedString = jnipkcs11.getStringObject(sessionHandle, h);

      h = jnipkcs11.getStringHandle(sessionHandle, true, "Options");
      options = jnipkcs11.getStringObject(sessionHandle, h);

      h = jnipkcs11.getStringHandle(sessionHandle, true, "Password Token");
      passwordToken = jnipkcs11.getStringObject(sessionHandle, h);

      h = jnipkcs11.getCertificateHandle(sessionHandle, "Signing Certificate");
      c = jnipkcs11.getCertificate(sessionHandle, h);
      signingCertificate = new X509Certificate(c);

      h = jnipkcs11.getCertificateHandle(sessionHandle, "CA Certificates");
      c = jnipkcs11.getCertificate(sessionHandle, h);
      caCertificate = new X509Certificate(c);

      // Only the root certificate is optional; failures reading any other object propagate out of
      // recover().
      try {
          h = jnipkcs11.getCertificateHandle(sessionHandle, "ROOT CA");
          c = jnipkcs11.getCertificate(sessionHandle, h);
          rootCertificate = new X509Certificate(c);
      } catch (Exception e) {
          rootCertificate = null;
      }

      signingKeyHandle = jnipkcs11.getSigningKeyHandle(sessionHandle);
      // Any key other than an IAIK RSAPublicKey is recorded as type 1, which getSigningKey() turns
      // into a DSA key.
      if (signingCertificate.getPublicKey() instanceof RSAPublicKey) {
          keyType =  0;
      } else {
          keyType =  1;
      }


      /**
       * Decryption keys on the token are loaded first; further keys are read
       * from the user's .apf profile when the Entrust path is known.
       */
      boolean success = true;

      // A missing "Entrust Path" object clears success, so the profile file is skipped and only
      // the token's decryption keys are loaded.
      try {
          h = jnipkcs11.getStringHandle(sessionHandle, false, "Entrust Path");
          entrustPath = jnipkcs11.getStringObject(sessionHandle, h);
      } catch (Exception e) {
          success = false;
      }

      h = jnipkcs11.getStringHandle(sessionHandle, false, "Entrust User");
      entrustUser = jnipkcs11.getStringObject(sessionHandle, h);

      h = jnipkcs11.getByteArrayHandle(sessionHandle, true, "AuxProtSecret");
      auxProtSecret = jnipkcs11.getByteArrayObject(sessionHandle, h);

      long keyHandles[] = jnipkcs11.getAllDecryptionKeyHandles(sessionHandle);
      decryptionKeys = new PrivateKey[keyHandles.length];
      keyIds = new String[keyHandles.length];

      // Keys found on the token come first and fill both parallel arrays; addKey() later appends
      // profile keys whose ids are not already present.
      for (int i = 0; i < keyHandles.length; i++) {
          decryptionKeys[i] = new TokenRSAPrivateKey(connection, sessionHandle, keyHandles[i]);
          keyIds[i] = jnipkcs11.getKeyID(sessionHandle, keyHandles[i]);
      }

      try {
          IniFile apfFile = null;
          boolean protectionLoaded = false;

          if (success) {
              if ((entrustPath.length() > 0) && (entrustPath.charAt(entrustPath.length() - 1) != '\\'))
                  entrustPath = entrustPath + '\\';

              try {
                  // The file name is the path, then the user name, then ".apf"; if it cannot be
                  // opened, success is cleared and no profile keys are added.
                  apfFile = new IniFile(
                          new FileInputStream(entrustPath +
                                  entrustUser + ".apf"));
              } catch (Exception e) {
                  success = false;
              }
          }

          if (success) {
              m_protectionAlg = apfFile.getString("Password Token", "MAC Algorithm");
              m_protectionLen = apfFile.getInt("Password Token", "Protection");
              m_hashCount = apfFile.getInt("Password Token", "HashCount");

              // Keys must be derived before the decryptEntry() calls below, which use
              // m_protectionKey, m_protectionParms and m_tamperKey.
              deriveKeys(auxProtSecret, m_protectionLen, m_hashCount, m_protectionAlg);
              int keyCount = apfFile.getInt("Private Keys", "KeyCount");
              String keyValue = "";
              // Entries are numbered from 1 to KeyCount; each "&Name<i>" entry gives the key id,
              // and "&Key<i>" holds the encrypted private key.
              for (int i = 1; i < keyCount+1; i++) {
                  String certParms = apfFile.getString("Certificate History",
                          "&Name" + new Integer(i));

                  String certName = null;

                  if (certParms.compareTo("") != 0) {
                      try {
                          // The entry name passed for checking lacks the '&' that appears in the
                          // file's key name, because the plaintext prefix is built from the
                          // section and this name.
                          certName = new String(decryptEntry(certParms,
                                  "Certificate History", "Name" +
                                          new Integer(i)));
                      } catch (Exception e) {
                          throw new UserFatalException("Could not get certificate history: " + e.getMessage());
                      }
                  } else
                      throw new UserFatalException("Certificate history not found in profile!");


                  try {
                      keyValue = apfFile.getString("Private Keys", "&Key" + new Integer(i).toString());

                      if (keyValue.compareTo("") != 0) {
                          addKey(new EntrustPrivateKey(0,
                                  decryptEntry(keyValue, "Private Keys",
                                          "Key" + new Integer(i).toString()), false, true, null),
                                  certName);
                      } else
                          throw new KeyException("Not all decryption keys found in profile!");
                  } catch (Exception e) {
                      if (debugEnabled)
                          System.out.println(e.getMessage());

                      // Every failure for a key is rethrown as KeyException, which the outer catch
                      // turns into UserFatalException, so a single bad entry aborts recover().
                      throw new KeyException("Could not get encryption key: " + e.getMessage());
                  }
              }
          }
      } catch (Exception e) {
          throw new UserFatalException("Could not get encryption keys: " + e.getMessage());
      }

      // Sorting runs on all keys, from the token and from the profile, so every key id must
      // contain a parsable index after its comma.
      sortKeysByIndex();
  }

  /***********************************************
  *
  * Get the value of a key=value line
  *
  ************************************************/
  private String
  getProfileValue(String profileString,
                  String key) {
    // Returns the text after the first '=' of the first line whose key matches exactly, for
    // example "128" from "Protection=128"; a line without '=' makes substring throw.
    StringTokenizer lines = new StringTokenizer(profileString, "\n");
   
    while(lines.hasMoreElements()) {
      String line = lines.nextToken();
      String nextKeyname;

      nextKeyname = line.substring(0, line.indexOf("="));

      if (key.compareTo(nextKeyname) == 0) {
        return line.substring(line.indexOf("=")+1);
        }
      }

    return null;
    }
  
  /***********************************************
  *
  * Decrypt and Authenticate the given entry name and content
  *
  ************************************************/
  private synchronized byte[]
  decryptEntry(String entryContent,
               String section,
               String entryName)
  throws 
  UserFatalException,
  Base64Exception,
  InvalidKeyException,
  GeneralSecurityException,
  NoSuchAlgorithmException {
    byte [] decryptedByteArray = null, encryptedBytes = null;
    Cipher decipher;
    
    // The algorithm name picks a CBC cipher with PKCS#5 padding; deriveKeys() accepts the same
    // four names, so keys and cipher agree.
    if (m_protectionAlg.equals("pbeWithSHA1AndCAST5-CBC"))
      decipher = Cipher.getInstance ("CAST5/CBC/PKCS5Padding");
    else if (m_protectionAlg.equals("pbeWithSHA1AndDES-CBC"))
      decipher = Cipher.getInstance ("DES/CBC/PKCS5Padding");
    else if (m_protectionAlg.equals("pbeWithSHA1AndDES-EDE3-CBC"))
      decipher = Cipher.getInstance ("3DES/CBC/PKCS5Padding");
    else if (m_protectionAlg.equals("pbeWithSHA1AndIDEA-CBC"))
      decipher = Cipher.getInstance ("IDEA/CBC/PKCS5Padding");
    else
      throw new NoSuchAlgorithmException("Unknown algorithm: " + m_protectionAlg);

    // Requires deriveKeys() to have run, since the key and IV come from it.
    decipher.init(Cipher.DECRYPT_MODE, m_protectionKey, m_protectionParms);
    
    encryptedBytes = Util.Base64Decode(entryContent.getBytes());
    decryptedByteArray = decipher.doFinal(encryptedBytes);

    encryptedBytes = null;
    
    // Plaintext layout is prefix, value, then an 8-byte MAC; for a 40-byte plaintext, 32 bytes are
    // MAC-checked and 8 are the MAC.
    byte [] firstHalf = new byte[decryptedByteArray.length - 8];
    
    System.arraycopy(decryptedByteArray, 0, firstHalf, 0, firstHalf.length);
    
    byte [] checkMac = new byte[8];
    
    // The last 8 bytes hold the MAC
    System.arraycopy(decryptedByteArray, firstHalf.length, checkMac, 0, 8);
    
    // The MAC is computed with m_tamperKey over everything except the last 8 bytes, and a mismatch
    // aborts before the prefix is examined.
    if (!new ByteArray(checkMac).isEqual(MacGenerator.generate(m_protectionAlg, m_tamperKey, firstHalf)))
      throw new UserFatalException("The MAC was not valid on entry " + entryName);
    
    // now check to see if the plaintext was valid
  
    StringBuffer preFix = new StringBuffer(section + entryName);
    
    // Each char of section + entryName is compared with a byte cast to char, so the prefix is
    // expected as single-byte characters; "Private Keys" + "Key1" is a 16-character prefix.
    for (int i = 0; i < preFix.length(); i++)
      if (preFix.charAt(i) != ((char)firstHalf[i]))
        {
        
        clearBytes(decryptedByteArray);
        clearBytes(firstHalf);
        
        throw new UserFatalException("The value for entry " + entryName + " has been tampered.");
        }  
    
    // The value is what follows the prefix; in the 40-byte example, 32 - 16 = 16 bytes are
    // returned.
    byte [] retval = new byte[firstHalf.length - (section + entryName).length()];
    
    System.arraycopy(firstHalf, (section + entryName).length(), retval, 0, retval.length);
    
    // Intermediate plaintext buffers are zeroed on both the success path and the tamper path; only
    // the returned copy keeps the value.
    clearBytes(decryptedByteArray);
    clearBytes(firstHalf);
    
    return retval;
    }

  /***********************************************
  *
  *  Derive the encryption key, IV and MAC key
  * from the given secret.
  *
  ************************************************/
  private void deriveKeys(byte [] rgbSecrets, int keyLen, int itCount, String mechType)
  throws NoSuchAlgorithmException
  {
    // The encryption key and then an 8-byte IV are both requested from one hasher seeded with the
    // secret and the iteration count.
    ExtendedHasher hasher = new ExtendedHasher();
    hasher.setInput(rgbSecrets);   
    
    if( mechType.equals("pbeWithSHA1AndCAST5-CBC"))
      {
      m_protectionKey = new SecretKey( hasher.getOutput(keyLen/8, itCount ), "CAST128" );
      m_protectionParms = new IvParameterSpec( hasher.getOutput(8, itCount));      
      }
    else if( mechType.equals("pbeWithSHA1AndDES-CBC"))
      {
      m_protectionKey = new SecretKey( hasher.getOutput(keyLen/8, itCount ), "DES" );
      m_protectionParms = new IvParameterSpec( hasher.getOutput(8, itCount));      
      }
    else if( mechType.equals("pbeWithSHA1AndDES-EDE3-CBC"))
      {
      m_protectionKey = new SecretKey( hasher.getOutput(keyLen/8, itCount ), "3DES" );
      m_protectionParms = new IvParameterSpec( hasher.getOutput(8, itCount));      
      }
    else if( mechType.equals("pbeWithSHA1AndIDEA-CBC"))
      {
      m_protectionKey = new SecretKey( hasher.getOutput(keyLen/8, itCount ), "IDEA" );
      m_protectionParms = new IvParameterSpec( hasher.getOutput(8, itCount));      
      }
    // Otherwize we don't support this algorithm
    else
      throw new NoSuchAlgorithmException("Unknown algorithm: " + mechType);
 
    // Derive the MAC key from the secret with "MAC" appended
    ByteArray secrete = new ByteArray(rgbSecrets);

    // The MAC key comes from a fresh hasher over the secret plus the bytes of "MAC", so it differs
    // from the encryption key while keeping the same length and key type.
    secrete.append(new String("MAC").getBytes());
    
    hasher = new ExtendedHasher();
    hasher.setInput(secrete.getArray());
    
    if( mechType.equals("pbeWithSHA1AndCAST5-CBC"))
      m_tamperKey = new SecretKey( hasher.getOutput(keyLen/8, itCount ), "CAST128" );
    else if( mechType.equals("pbeWithSHA1AndDES-CBC"))
      m_tamperKey = new SecretKey( hasher.getOutput(keyLen/8, itCount ), "DES" );
    else if( mechType.equals("pbeWithSHA1AndDES-EDE3-CBC"))
      m_tamperKey = new SecretKey( hasher.getOutput(keyLen/8, itCount ), "3DES" );
    else if( mechType.equals("pbeWithSHA1AndIDEA-CBC"))
      m_tamperKey = new SecretKey( hasher.getOutput(keyLen/8, itCount ), "IDEA" );
    // Otherwize we don't support this algorithm
    else
      throw new NoSuchAlgorithmException("Unknown algorithm: " + mechType);
      
      }
  
/*******************************************
 *
 * Unwrap an DER OCTET STRING withOUT requiring a DER parser.
 *
 ********************************************/
private byte[] unwrapOctets(byte[] octs) {
  int offset = 0;

  // Skips leading bytes above 0x7f, then the tag byte itself.
  while(ByteArray.toInt(octs[offset]) > 0x7f)
    offset++;

  offset++;

  // A length byte above 0x7f is the long form, whose low bits count the length bytes that follow;
  // for 04 81 80 the data starts at offset 3, and for 04 14 at offset 2.
  if(ByteArray.toInt(octs[offset]) > 0x7f)
    offset += ByteArray.toInt(octs[offset])-0x80;

  offset++;

  // The declared length is not checked; everything after the header is returned.
  byte[] noctets = new byte[octs.length-offset];

  //Copy the noctets using the new offset.
  System.arraycopy(octs, offset, noctets, 0, octs.length-offset);

  return noctets;
  }


/*******************************************
 *
 * Get the subject key identifier of a certificate
 *
 ********************************************/
private byte[] getSubjectKeyIdentifier(X509Certificate cert) {
  byte[] skid  = null;

  String oidS = "2.5.29.14";

  // Reads the encoded value of the extension with this identifier, and unwrapOctets() strips one
  // DER header from it.
  skid = cert.getExtensionValue(oidS);

  return unwrapOctets(skid);
  }
  
  /**
   * Enable the debuging for this class.
   */
  static boolean debugEnabled;

  /**
   * Only the connection and slot are set here; every other field is filled in by recover().
   */
  TokenCredentials(PKCS11LibraryConnection connection, long slotId) {
      this.connection = connection;
      this.slotId = slotId;
  }
  
}
