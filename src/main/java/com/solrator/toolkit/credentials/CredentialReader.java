package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.Security;
import java.security.cert.CertificateException;

/**
* Instances of CredentialReader represent a read-only view of a user credential
* or a collection of credentials. 
*/

public abstract class CredentialReader 
{
  /**
   * Set by every subclass constructor, and all password checks are forwarded to it. It stays null
   * until a subclass assigns it.
   */
  Credential delegate;

  /**
  * Returns a human readable string naming the class
  */
  public abstract String getType();

  /**
  * Check password to see if it matches the password used to encrypt these 
  * credentials.
  * @param user The user
  * @param password Password of the user
  * @throws UserBadPasswordException The wrong password was supplied
  * @throws CertificateException Error checking the password
  */
  public void checkPwd (User user, SecureStringBuffer password)
    throws CertificateException, UserBadPasswordException
  {
    delegate.applySettings (user, password);
  } // checkPwd


        // package visible access to underlying object
  Credential getDelegate()
  {
    // Returns the object itself, not a copy, so a wrapper such as InternalUALCredentialReader
    // shares it.
    return delegate;
  } // getDelegate


        // puts the Entrust and IAIK providers at the front of the provider list
  public CredentialReader()
  {
    // Removing first matters, because insertProviderAt leaves the list unchanged while a provider
    // of the same name is installed. The new order is JVM-wide, is redone by every reader
    // constructed, and is in place before any subclass builds its delegate.
    Security.removeProvider("Entrust");
    Security.removeProvider("IAIK");
    Security.insertProviderAt(new com.solrator.toolkit.security.provider.Entrust(), 1);
    Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);
  } // CredentialReader

}
