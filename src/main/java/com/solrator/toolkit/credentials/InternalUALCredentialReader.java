package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.utils.Base64Exception;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
* This implementation of Credential delegates functionality to another Credential,
* and reads a password from an INI style input which it uses when recovering
* credentials.
*/

class InternalUALCredentialReader extends Credential
{

        // force native method below to be loadable
        static
        {
          // Runs when the class is initialized. If the library cannot be found, the
          // UnsatisfiedLinkError is thrown there, and later uses of the class fail with
          // NoClassDefFoundError.
          System.loadLibrary("ualjni");
        } // static

  private Credential delegate;
  /**
   * Password read from the INI input. It replaces the caller's password in recoverCredentials and
   * is wiped in destroy.
   */
  private SecureStringBuffer credentials;

  boolean usesPassword()
  {
    return delegate.usesPassword();
  } // usesPassword


  /**
   * Implemented in the native library loaded in the static block.
   */
  private native String decryptPassword (byte[] encryptedCredentials, byte[] seed);

  // sample INI file segment is <pre>
  // [Server Login Credentials]
  // Seed=<base64 seed>
  // Credentials=<base64 encoded credentials>
  // </pre>
  // the section "Unattended Login Credentials" is used for any missing value
  private SecureStringBuffer readCredentials (InputStream iniFile) throws Base64Exception
  {
    // Each key falls back to the second section on its own, so Seed may come from one section and
    // Credentials from the other.
    IniFile ini = new IniFile(iniFile);
        String seed = ini.getString ("Server Login Credentials", "Seed", null);
    String encoded = ini.getString ("Server Login Credentials", "Credentials", null);

        if (seed == null)
          seed = ini.getString ("Unattended Login Credentials", "Seed", null);

    if (encoded == null)
      encoded = ini.getString ("Unattended Login Credentials", "Credentials", null);

        // Both values are required. If either is missing from both sections, a Base64Exception is
        // thrown.
        if (seed != null && encoded != null)
        {
          byte seedBinary[] = iaik.utils.Util.Base64Decode (seed.getBytes());
          byte encBinary[] = iaik.utils.Util.Base64Decode (encoded.getBytes());
          // The decoded credentials and seed are passed in that order, the reverse of the order in
          // which they are read.
          return new SecureStringBuffer (decryptPassword (encBinary, seedBinary));
        } // if
        else
          throw new Base64Exception ("Could not read credential file.");
  } // readCredentials


  /**
  * Returns false, as the credentials are read from a profile and an INI input
  */
  boolean isTokenRequired()
  {
    return false;
  } // isTokenRequired


        // everything else is delegated to the wrapped credential
        String getName()
        {
                return delegate.getName();
        } // getName

        /**
         * The delegate may be the very object held by the CredentialReader this was built from, so
         * this also destroys that reader's credential.
         */
        void reset()
        {
              delegate.reset();
              credentials.wipe();
        } // reset

        int getTimestamp()
                throws UserFatalException
        {
                return delegate.getTimestamp();
        }

        ByteArray[] getPasswordHashes()
                throws UserFatalException
        {
                return delegate.getPasswordHashes();
        } // getPasswordHashes

        Vector getAuthInfo()
        {
                return delegate.getAuthInfo();
        } // getAuthInfo

        int getAuthType()
        {
                return delegate.getAuthType();
        } // getAuthType

        int getMode()
        {
                return delegate.getMode();
        } // getMode

        Vector getProfileSettings()
        {
                return delegate.getProfileSettings();
        } // getProfileSettings

        String[] getCertificateHistory()
                throws UserFatalException
        {
                return delegate.getCertificateHistory();
        } // getCertificateHistory

        X509Certificate getEncryptionCertificate()
                throws CertificateException
        {
                return delegate.getEncryptionCertificate();
        } // getEncryptionCertificate

        X509Certificate getVerificationCertificate()
                throws CertificateException
        {
                return delegate.getVerificationCertificate();
        } // getVerificationCertificate

        PrivateKey[] getDecryptionKeys()
                throws KeyException
        {
                return delegate.getDecryptionKeys();
        } // getDecryptionKeys

        int getNumberOfPrivateKeys()
        {
                return delegate.getNumberOfPrivateKeys();
        } // getNumberOfPrivateKeys

        PrivateKey getSigningKey()
                throws KeyException
        {
                return delegate.getSigningKey();
        } // getSigningKey

        X509Certificate getRootCertificate()
                throws CertificateException
        {
                return delegate.getRootCertificate();
        } // getRootCertificate

        X509Certificate getCaCertificate()
                throws CertificateException
        {
                return delegate.getCaCertificate();
        } // getCaCertificate

        int getFormat()
        {
                return delegate.getFormat();
        } // getFormat


        /**
         * Checks the caller's password, not the one read from the INI input.
         */
        void applySettings (User user, SecureStringBuffer password)
                throws CertificateException, UserBadPasswordException
        {
                delegate.applySettings (user, password);
        } // applySettings

        // the password read from the INI input is used instead of the given one
        void recover (User user, SecureStringBuffer password)
                throws UserBadPasswordException,
                UserFatalException,
                CertificateException
        {
                delegate.recover (user, credentials);
        } // recover


  /**
  * Since this class requires an INI style file, it must be read from
  * an InputStream.
  */
  InternalUALCredentialReader (CredentialReader credentials, InputStream iniFile)
    throws Base64Exception
  {
    // Shares the other reader's credential object rather than copying it. The INI input is read
    // afterwards, so a failure there yields no object and leaves the shared credential untouched.
    delegate = credentials.getDelegate();
    this.credentials = readCredentials (iniFile);
  } // InternalUALCredentialReader



  /**
  * Since this class requires an INI style file, it must be read from
  * an InputStream.
  */
  InternalUALCredentialReader (InputStream pc, InputStream iniFile)
    throws Base64Exception
  {
                // The profile stream is wrapped before the INI input is read. A Base64Exception
                // from the INI read discards both.
                delegate = new ProtectedCredential (pc);
    this.credentials = readCredentials (iniFile);
  } // InternalUALCredentialReader

}
