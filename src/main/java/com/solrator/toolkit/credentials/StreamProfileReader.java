package com.solrator.toolkit.credentials;

import java.io.InputStream;

/**
* Reads credentials from a profile read in from an InputStream.
*/
public final class StreamProfileReader extends CredentialReader
{

  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "StreamProfileReader";
  } // getType


  /**
  * Create reader from file contents read in from InputStream
  */
  public StreamProfileReader (InputStream in)
  {
        // Declares no checked exceptions, unlike FilenameProfileReader. The stream is handed to
        // ProtectedCredential as is.
        delegate = new ProtectedCredential (in);
  } // StreamProfileReader

}
