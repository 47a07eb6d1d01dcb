package com.solrator.toolkit.credentials;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

/**
* Class to read a PKCS12 file into memory.
*/
public class PKCS12Reader extends CredentialReader
{

  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "PKCS12Reader";
  } // getType


  /**
  * Creates CredentialReader by reading in file from
  * InputStream.
  * @param in InputStream from which to read in bytes
  * @throws IOException Low level I/O problem reading stream
  * @throws PKCSParsingException Low level problem with file contents
  */
  public PKCS12Reader(InputStream in)
    throws IOException, PKCSParsingException
  {
    // Reading or parsing failures in Pkcs12Credentials propagate as the declared IOException or
    // PKCSParsingException, and no reader is created.
    delegate = new Pkcs12Credentials(in);
  } // PKCS12Reader

} // class PKCS12Reader
