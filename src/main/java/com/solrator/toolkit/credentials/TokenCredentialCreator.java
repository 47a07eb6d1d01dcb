package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

 /**
 * The TokenCredentialCreator class creates a new credential whose keys are
 * stored on a hardware token.
 */
public final class TokenCredentialCreator extends CredentialReader {

    /** Classic certificate appropriate for version 4 APIs */
    public static final int PKIX4Version = 4;
  
    /** PKIX certificate, sometimes called version 5 */
    public static final int PKIX5Version = 5;
  
    /** Signature type would be a DSA Signature */
    public static final int DSASignature = 1;
  
    /** Signature type would be an RSA Signature */
    public static final int RSASignature = 0;


  /**
  * Returns a human readable string naming the class
  */
  public String getType()
  {
    return "TokenCredentialCreator";
  } // getType


  /**
  * Creates a new set of credentials on the token in the given slot.
  *
  * @param oldPassword Password
  * @param newPassword Authorization code
  * @param signatureType Specifies the type of signature
  * @param keySize Specifies the key size in bits
  * @param certificateVersion Specifies the certificate version
  * @param slotId Slot to use on the PKCS#11 device
  * @param connection Connection to PKCS-11 API
  * @param soPin SO Pin of the token
  * @param userPin User Pin of the token
  * @throws UserFatalException Error creating the credentials
  * @throws NoSuchAlgorithmException signatureType is not supported
  */
  public TokenCredentialCreator(SecureStringBuffer oldPassword, AuthorizationCode newPassword, 
        int signatureType, int keySize, int certificateVersion, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer soPin, SecureStringBuffer userPin)
    throws UserFatalException, NoSuchAlgorithmException
  {
                // put the PKCS#11 capable Entrust provider first
                        Security.removeProvider("Entrust");
                        // The superclass constructor has already placed the Entrust provider at 1
                        // and IAIK at 2. Removing Entrust moves IAIK to 1, and inserting the
                        // PKCS#11 provider at 1 pushes IAIK back to 2. The change is JVM-wide.
                        Security.insertProviderAt(new com.solrator.toolkit.security.provider.EntrustPKCS11(), 1);
                        // Runs only after the provider swap, so the new credential's key
                        // operations can resolve to the PKCS#11 provider first.
                        delegate = new TokenCredentialCreator2(oldPassword, newPassword, signatureType, keySize,  certificateVersion, slotId, connection, soPin, userPin);
  } // TokenCredentialCreator

  /**
  * Creates a new set of credentials on the token in the given slot,
  * with the user pin given as a String.
  *
  * @param oldPassword Password
  * @param newPassword Authorization code
  * @param signatureType Specifies the type of signature
  * @param keySize Specifies the key size in bits
  * @param certificateVersion Specifies the certificate version
  * @param slotId Slot to use on the PKCS#11 device
  * @param connection Connection to PKCS-11 API
  * @param soPin SO Pin of the token
  * @param userPin User Pin of the token
  * @throws UserFatalException Error creating the credentials
  * @throws NoSuchAlgorithmException signatureType is not supported
  */
  public TokenCredentialCreator(SecureStringBuffer oldPassword, AuthorizationCode newPassword, 
        int signatureType, int keySize, int certificateVersion, long slotId, PKCS11LibraryConnection connection, SecureStringBuffer soPin, String userPin)
    throws UserFatalException, NoSuchAlgorithmException
  {
                // put the PKCS#11 capable Entrust provider first
                        Security.removeProvider("Entrust");
                        // Same provider swap as the other constructor. This overload differs only
                        // in taking userPin as a String, which cannot be cleared after use the way
                        // SecureStringBuffer can with wipe().
                        Security.insertProviderAt(new com.solrator.toolkit.security.provider.EntrustPKCS11(), 1);
                        // All arguments, including slotId and both PINs, are passed through
                        // unchanged to TokenCredentialCreator2.
                        delegate = new TokenCredentialCreator2(oldPassword, newPassword, signatureType, keySize, certificateVersion, slotId, connection, soPin, userPin);
  } // TokenCredentialCreator

} // class TokenCredentialCreator
