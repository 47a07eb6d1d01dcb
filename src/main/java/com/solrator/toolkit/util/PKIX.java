/*
 * Abstract base for PKI client protocols: it holds a user's certificates, private keys, nonces,
 * authorization code and reference number, and leaves writeComplete, createUser,
 * recoverCertificates and the two key updates to subclasses. Each of those operations receives a
 * ManagerTransport to talk over. The constructor seeds an AnsiRandom generator for subclasses to
 * use. The accessors return stored certificates and arrays as they are, while private keys of RSA,
 * DSA or ECDSA type are handed out as newly built key objects.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.PKIXException;
import com.solrator.toolkit.security.provider.AnsiRandom;
import com.solrator.toolkit.security.provider.ECDSAPrivateKey;
import com.solrator.toolkit.security.provider.SeedGenerator;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;

import java.security.KeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * This class represents necessary methods for manipulating X509
 * certificates and their associated private keys in
 * enterprise scenarios.
 */
public abstract class PKIX
{
  /**
   * Seeded once by the constructor, and protected so that subclasses can draw from it.
   */
  protected AnsiRandom ansiRandom;
  protected X509Certificate m_cert;
  protected PrivateKey m_key;
  protected SecureStringBuffer m_authCode;
  protected SecureStringBuffer m_refNo;
  protected byte[] m_recipNonce;
  protected byte[] m_senderNonce;
  protected long m_usagePeriodExpiryTime;

  //Internal storage needed or convenient
  protected PrivateKey[] m_encryptionPrivateKeys;
  protected PrivateKey m_signingKey;

  protected String[] m_certHistories;
  protected X509Certificate m_encryptionCertificate;
  protected X509Certificate m_signingCertificate;

  protected X509Certificate m_rootCa;
  protected X509Certificate m_caCertificate;

  //Interfaces
  public abstract void writeComplete( ManagerTransport mt, boolean bClient ) throws PKIXException, NoSuchAlgorithmException;
  public abstract void updateEncryptionKeys(
      ManagerTransport mt,
      LdapDirectory dir,
      PrivateKey myKeyId,
      X509Certificate myCertId,
      PrivateKey[] privateKeys,
      X509Certificate myNewCert,
      String[] chain,
      X509Certificate authCert,
      ValidationInfo vInfo) throws PKIXException, NoSuchAlgorithmException;

  public abstract void updateSigningKeys(
      ManagerTransport mt,
      LdapDirectory dir,
      PrivateKey myKeyId,
      X509Certificate myCertId,
      X509Certificate myNewCert,
      KeyPair newSigningKeyPair,
      ValidationInfo vInfo) throws PKIXException, NoSuchAlgorithmException;

  public abstract void recoverCertificates(KeyPair signingKeyPair, KeyPair encryptionKeyPair,
      ManagerTransport mt, SecureStringBuffer authCode, SecureStringBuffer refNo) throws PKIXException, NoSuchAlgorithmException;

  public abstract void createUser(KeyPair signingKeyPair, KeyPair encryptionKeyPair,
      ManagerTransport mt, SecureStringBuffer authCode, SecureStringBuffer refNo) throws PKIXException, NoSuchAlgorithmException;

  //Convenience methods
  public String getName()
  {
    // Reads the signing certificate's subject, so this throws NullPointerException until a
    // subclass has set m_signingCertificate.
    return m_signingCertificate.getSubjectDN().getName();
  }

  public String[] getCertificateHistory()
  {
    return m_certHistories;
  }

  public X509Certificate getEncryptionCertificate()
  {
    return m_encryptionCertificate;
  }

  public X509Certificate getVerificationCertificate()
  {
    return m_signingCertificate;
  }
  /**
   * Builds an array the same length as m_encryptionPrivateKeys. RSA keys are rebuilt from their
   * encoded bytes into new key objects, and any other key goes into the same slot unchanged. A
   * failure on any key aborts the whole call with a KeyException carrying the cause's message.
   */
  public PrivateKey[] getDecryptionKeys() throws KeyException
  {
    PrivateKey[] keys = new PrivateKey[m_encryptionPrivateKeys.length];

    for( int i = 0 ; i < m_encryptionPrivateKeys.length ; i++ )
    {
      if (m_encryptionPrivateKeys[i] instanceof RSAPrivateKey )
      {
        try
        {
          PrivateKey key = new EntrustPrivateKey(0, m_encryptionPrivateKeys[i].getEncoded(), false, true, null);
          keys[i] = key;
        } catch( Exception e){ throw new KeyException("Could not get decryption key: "+e.getMessage()); }
      }
      else
      {
        keys[i] = m_encryptionPrivateKeys[i];
      }
    }

    return keys;
  }

  public int getNumberOfPrivateKeys()
  {
    // Throws NullPointerException if no encryption keys have been stored yet.
    return m_encryptionPrivateKeys.length;
  }

  //User is responsible for cleaning up the PrivateKey copy they receive!!
  public PrivateKey getSigningKey() throws KeyException
  {
    // RSA, DSA and ECDSA keys are rebuilt from their encoded form, with flag values that differ
    // from the ones getDecryptionKeys uses. Any other key type is returned as the stored object
    // itself.
    if (m_signingKey instanceof RSAPrivateKey || m_signingKey instanceof DSAPrivateKey
        || m_signingKey instanceof ECDSAPrivateKey)
    {
      PrivateKey key;
      try
      {
        key = new EntrustPrivateKey(0, m_signingKey.getEncoded(), true, false, null);
      }
      catch( Exception e){ throw new KeyException("Could not get signing key: "+e.getMessage()); }
      return key;
    }
    else
      return m_signingKey;
  }

  public X509Certificate getRootCa()
  {
    return m_rootCa;
  }

  public X509Certificate getCaCertificate()
  {
    return m_caCertificate;
  }

  public PKIX() throws NoSuchAlgorithmException
  {
    byte[] out = new byte[20];

    // seed the random number generator explicitly with a strong seed
    SeedGenerator sg = new SeedGenerator();
    // Whatever seed SeedGenerator returns is passed to setSeed, so each PKIX instance gets its own
    // seeded generator.
    out = sg.getStrongSeed( null );
    ansiRandom = new AnsiRandom();
    ansiRandom.setSeed( out );
  }
}
