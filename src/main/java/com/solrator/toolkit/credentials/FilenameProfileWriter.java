package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.security.NoSuchAlgorithmException;

/**
* Writes credentials to a profile given by its filename.
*/
public final class FilenameProfileWriter extends CredentialWriter
{

  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "FilenameProfileWriter";
  } // getType


  /**
  * Create writer from filename string
  */
  public FilenameProfileWriter(String prefix, String filename, int keyOnToken)
    throws UserFatalException, NoSuchAlgorithmException
  {
    // Argument order is prefix then filename, as received. StreamProfileWriter instead takes the
    // stream first and the prefix second.
    delegate = new FilenameProfileWriterImpl(prefix, filename, keyOnToken);
  } // FilenameProfileWriter
}
