package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.NoSuchAlgorithmException;

/**
* TokenInitializer initializes a token to store credentials.
*/
public final class TokenInitializer extends CredentialWriter
{

  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "TokenInitializer";
  } // getType


  /**
  * Create keys to support key history when creating or recovering credentials.
  */
  public void useKeyHistory (boolean createHistory)
  {
    ((PKCS11CredentialWriter) delegate).setNew (createHistory);
  } // useKeyHistory 


  /**
  * Sets whether an auxiliary profile is created.
  */
  public void createAuxProfile (boolean createAux)
  {
    ((PKCS11CredentialWriter) delegate).setHasAuxProfile (createAux);
  } // createAuxProfile


  /**
  * Creates a TokenInitializer with the following parameters.
  * @param slotId PKCS11 slot identifier value
  * @param connection A connection instance of the PKCS11 API
  * @param soPin The SO PIN
  * @param pin The PIN
  * @param tokenLabel The token label
  * @param serialNumber The token serial number
  * @param cryptoAlgorithm The crypto algorithm
  * @param fileName The file name
  * @param recoverLength Passed on to the underlying writer
  * @throws UserFatalException An unexpected error occurred
  * @throws NoSuchAlgorithmException Unsupported algorithm
  */
  public TokenInitializer (
                        long slotId,
                        PKCS11LibraryConnection connection,
                        SecureStringBuffer soPin,
                        SecureStringBuffer pin,
                        String tokenLabel,
                        String serialNumber,
                        String cryptoAlgorithm,
                        String fileName,
                        int recoverLength)
                throws UserFatalException, NoSuchAlgorithmException
  {
    // This overload supplies a user PIN. The delegate is always a PKCS11CredentialWriter, which
    // useKeyHistory and createAuxProfile rely on when they cast it. Being a writer, it does not
    // reorder the security providers.
    delegate = new PKCS11CredentialWriter (slotId, connection, soPin, pin, tokenLabel, 
      serialNumber, cryptoAlgorithm, fileName, recoverLength);
  } // TokenInitializer


  /**
  * Creates a TokenInitializer with the following parameters.
  * @param slotId PKCS11 slot identifier value
  * @param connection A connection instance of the PKCS11 API
  * @param soPin The SO PIN
  * @param tokenLabel The token label
  * @param serialNumber The token serial number
  * @param cryptoAlgorithm The crypto algorithm
  * @param fileName The file name
  * @param recoverLength Passed on to the underlying writer
  * @throws UserFatalException An unexpected error occurred
  * @throws NoSuchAlgorithmException Unsupported algorithm
  */
  public TokenInitializer (
                        long slotId,
                        PKCS11LibraryConnection connection,
                        SecureStringBuffer soPin,
                        String tokenLabel,
                        String serialNumber,
                        String cryptoAlgorithm,
                        String fileName,
                        int recoverLength)
                throws UserFatalException, NoSuchAlgorithmException
  {
    // Same as above without a PIN argument, so a different PKCS11CredentialWriter constructor is
    // used. slotId, labels, cryptoAlgorithm, fileName and recoverLength pass through unchanged.
    delegate = new PKCS11CredentialWriter (slotId, connection, soPin, tokenLabel, 
      serialNumber, cryptoAlgorithm, fileName, recoverLength);
  } // TokenInitializer

} // class TokenInitializer
