package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.cert.CertificateException;

/** 
* Instances of CredentialWriter represent a read-write view of a user credential
* or a collection of credentials. This abstract superclass defines the password
* checking and write functionality.
*/

public abstract class CredentialWriter
{

  /**
   * Set by each subclass constructor. TokenInitializer and TokenWriter cast it to their own writer
   * type, which holds because their constructors assign that type. Writers do not reorder the
   * security providers.
   */
  CredentialWriter2 delegate;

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
    delegate.checkPassword (user, password);
  } // checkPwd


        /**
        * If true, this credential writer may be able
        * to <EM>write</EM> credentials.
        */
  public boolean writePossible()
  {
    // Forwards the delegate's isOpen answer. True means writing may be possible, not that it
    // will succeed.
    return delegate.isOpen();
  } // writePossible

  /* package visible access to the underlying object */
  CredentialWriter2 getDelegate()
  {
    return delegate;
  } // getDelegate

} // class CredentialWriter
