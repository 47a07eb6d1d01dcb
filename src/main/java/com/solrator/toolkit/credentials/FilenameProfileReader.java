package com.solrator.toolkit.credentials;

import java.io.FileNotFoundException;

/**
* Reads credentials from a profile given by its filename.
*/
public class FilenameProfileReader extends CredentialReader
{

  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "FilenameProfileReader";
  } // getType


  /**
  * Create reader from a filename string
  */
  public FilenameProfileReader(String filename)
    throws FileNotFoundException
  {
    // A missing file comes from FilenameProfileLoader as FileNotFoundException. By then the
    // providers have already been reordered.
    delegate = new FilenameProfileLoader(filename);
  } // FilenameProfileReader

}
