package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.security.NoSuchAlgorithmException;

/**
 * The TokenWriter class lets you write credentials to a token.
 */
public final class TokenWriter extends CredentialWriter
{

  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "TokenWriter";
  } // getType


  /**
  * Create keys to support key history when creating or recovering credentials.
  */
  public void useKeyHistory (boolean createHistory)
  {
    ((TokenCredentialWriter) delegate).setCreateNew (createHistory);
  } // useKeyHistory

  /**
  * Sets whether an auxiliary profile is created.
  */
  public void createAuxProfile (boolean createAux)
  {
    ((TokenCredentialWriter) delegate).createAuxProfile (createAux);
  } // createAuxProfile 


  /**
   * Constructs a TokenWriter.
   * @param inUser user name
   * @param inProfileName profile name
   * @param oldFileName old file name
   * @param keyType key type of the credentials
   * @throws UserFatalException An unexpected error occurred
   * @throws NoSuchAlgorithmException Unsupported key algorithm
   */
  public TokenWriter (String inUser, String inProfileName, String oldFileName, int keyType)
                throws UserFatalException, NoSuchAlgorithmException
  {
    // Always a TokenCredentialWriter, which useKeyHistory and createAuxProfile depend on when they
    // cast the delegate. Being a writer, it does not reorder the security providers.
    delegate = new TokenCredentialWriter (inUser, inProfileName, oldFileName, keyType);
  } // TokenWriter

} // class TokenWriter
