package com.solrator.toolkit.credentials;

import java.io.OutputStream;

/**
* Class to write credentials as a PKCS12 file to an OutputStream.
*/
public class PKCS12Writer extends CredentialWriter
{

  /**
   * Allowed keyType values for the constructor. They are passed through without a range check.
   */
  public static final int SIGNING_KEY = 0;
  public static final int DECRYPTION_KEY = 1;
  public static final int SIGNING_AND_DECRYPTION_KEYS = 2;

  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "PKCS12Writer";
  } // getType


  /**
  * Creates CredentialWriter writing to an OutputStream.
  *
  * @param out OutputStream to write to
  * @param keyType One of SIGNING_KEY, DECRYPTION_KEY or SIGNING_AND_DECRYPTION_KEYS
  * @param multipleEntities Passed on to the underlying writer
  */
  public PKCS12Writer (OutputStream out, int keyType, int multipleEntities)
  {
        // keyType and multipleEntities go through unchanged. This is a writer, so the security
        // providers are not reordered.
        delegate = new PKCS12WriterImpl (out, keyType, multipleEntities);
  } // PKCS12Writer

} // class PKCS12Writer
