package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
* Writes credentials as a profile to an OutputStream.
*/
public final class StreamProfileWriter extends CredentialWriter
{

  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "StreamProfileWriter";
  } // getType


  /**
  * Create writer from OutputStream
  */
  public StreamProfileWriter (OutputStream out, String prefix, int keyOnToken)
    throws UserFatalException, NoSuchAlgorithmException
  {
    // Parameter order differs from FilenameProfileWriter: stream first, then prefix, then
    // keyOnToken. All are passed through unchanged.
    delegate = new StreamProfileWriterImpl(out, prefix, keyOnToken);
  } // StreamProfileWriter
}
