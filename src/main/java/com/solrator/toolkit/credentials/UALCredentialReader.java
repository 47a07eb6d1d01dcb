package com.solrator.toolkit.credentials;

import iaik.utils.Base64Exception;

import java.io.InputStream;

/**
* Reads credentials together with a password taken from an INI style input.
*/
public final class UALCredentialReader extends CredentialReader
{

  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "UALCredentialReader";
  } // getType


  /**
  * Creates UALCredentialReader from existing credentials and an INI style
  * InputStream of the form:
  * <PRE>
  * [Server Login Credentials]
  * Seed=base64 encoded seed
  * Credentials=base64 encoded credentials
  * </PRE>
  * The section "Unattended Login Credentials" may be used instead.
  * @param in The credentials
  * @param iniFile INI style InputStream
  * @throws Base64Exception The INI input could not be read
  */
  public UALCredentialReader (CredentialReader in, InputStream iniFile)
    throws Base64Exception
  {
                // The wrapper takes in's credential object itself, so destroying this reader's
                // credential also destroys in's.
                delegate = new InternalUALCredentialReader (in, iniFile);
  } // UALCredentialReader



  /**
  * Same as UALCredentialReader above, but the credentials are read
  * from a stream.
  * @param pc The protected credential
  * @param iniFile INI style InputStream
  * @throws Base64Exception The INI input could not be read
  */
  public UALCredentialReader (InputStream pc, InputStream iniFile)
    throws Base64Exception
  {
                // With either constructor, recovery uses the password read from iniFile, not the
                // one passed in. Password checks still use the caller's password.
                delegate = new InternalUALCredentialReader (pc, iniFile);
  } // UALCredentialReader


} // class UALCredentialReader
